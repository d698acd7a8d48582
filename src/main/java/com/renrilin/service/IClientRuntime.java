package com.renrilin.service;

/** The app's runtime as the login reaches it through the app's client runtime. */
public interface IClientRuntime extends IClientRuntimeService {
}
