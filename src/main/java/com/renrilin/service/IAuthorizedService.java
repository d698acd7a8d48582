package com.renrilin.service;

/** Marks a service of the authorized tier. */
public interface IAuthorizedService {
}
