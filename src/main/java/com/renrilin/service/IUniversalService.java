package com.renrilin.service;

/** Marks a service of the universal tier. */
public interface IUniversalService {
}
