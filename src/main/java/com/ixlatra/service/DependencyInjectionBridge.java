/*
 * Holds the one Guice injector that non-injected code uses for its dependencies; setInjector
 * replaces it as each newer tier is built. Both lookups read the volatile field once into a local,
 * so a concurrent swap cannot split one call across two injectors.
 */
package com.ixlatra.service;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.Optional;

/** Lets code that Guice did not build get its dependencies from the newest tier's injector. */
public final class DependencyInjectionBridge {
    private static volatile Injector injector;

    private DependencyInjectionBridge() { }

    public static void setInjector(Injector newest) {
        injector = newest;
    }

    public static <T> T getDependency(Class<T> type) {
        Injector current = injector;
        if (current == null) {
            // Until setInjector has run, every lookup here throws, so callers must run after the
            // first tier is built.
            throw new IllegalStateException("No injector yet for " + type.getName());
        }
        return current.getInstance(type);
    }

    /**
     * The instance bound to the type in the newest tier or a tier below it; empty when the type is not bound
     * there (or no tier is built yet).
     */
    public static <T> Optional<T> getOptionalDependency(Class<T> type) {
        Injector current = injector;
        // Checking for an existing binding first means an unbound type gives empty instead of
        // being created on the spot, as getDependency would try to do.
        if (current == null || current.getExistingBinding(Key.get(type)) == null) {
            return Optional.empty();
        }
        return Optional.of(current.getInstance(type));
    }
}
