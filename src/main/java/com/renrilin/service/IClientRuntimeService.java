package com.renrilin.service;

/** The app's runtime, as the universal tier receives it: it runs commands against the app. */
public interface IClientRuntimeService {
    /**
     * Runs the command and returns what it computed from the app.
     */
    <T> T run(RuntimeCmd<T> cmd);
}
