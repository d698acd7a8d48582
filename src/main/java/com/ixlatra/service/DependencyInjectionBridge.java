package com.ixlatra.service;

import com.google.inject.Injector;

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
            throw new IllegalStateException("No injector yet for " + type.getName());
        }
        return current.getInstance(type);
    }
}
