/*
 * A one-method command type, so a lambda can serve as a runtime command.
 */
package com.renrilin.service;

import com.ixlatra.service.CPService;

/**
 * A command of the app's runtime: it computes its result from the app.
 */
@FunctionalInterface
public interface RuntimeCmd<T> {
    T run(CPService app);
}
