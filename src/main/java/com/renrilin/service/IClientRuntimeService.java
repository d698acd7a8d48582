package com.renrilin.service;

/** The app's runtime, as the universal tier receives it. */
public interface IClientRuntimeService {
}
