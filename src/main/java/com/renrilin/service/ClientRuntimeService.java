/*
 * Executes runtime commands synchronously against the app it was built with, and serves as both
 * the login's and the UI handlers' runtime.
 */
package com.renrilin.service;

import com.ixlatra.service.CPService;

/**
 * Runs each command against the app, on the caller's thread.
 */
public class ClientRuntimeService implements IClientRuntime, IApiClientRuntime {
    private final CPService app;

    public ClientRuntimeService(CPService app) {
        this.app = app;
    }

    @Override
    public <T> T run(RuntimeCmd<T> cmd) {
        // There is no locking and no thread handoff, so the command's result or exception goes
        // straight back to the caller.
        return cmd.run(app);
    }
}
