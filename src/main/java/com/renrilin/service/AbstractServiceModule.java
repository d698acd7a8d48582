/*
 * Binds each registered service class as a Guice singleton and records it in an ordered set. Once
 * the injector is built, getServices asks the injector for each recorded class and casts the
 * result to a Guava Service, so the tier's service manager can start them in registration order.
 */
package com.renrilin.service;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Scopes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the three tier modules share: each service is bound, with its implementation, as one singleton and
 * listed for the tier's service manager; a class registered twice is listed once.
 */
public abstract class AbstractServiceModule extends AbstractModule {
    /**
     * The LinkedHashSet keeps registration order, which getServices follows. It also rejects a
     * second add of the same class, so bind is never called twice for it, which Guice would
     * reject.
     */
    private final Set<Class<?>> serviceClasses = new LinkedHashSet<>();

    protected void addService(Class<?> serviceClass) {
        if (serviceClasses.add(serviceClass)) {
            bind(serviceClass).in(Scopes.SINGLETON);
        }
    }

    /**
     * The set records the implementation, not the key. For example, addService(A, Impl) followed
     * by addService(B, Impl) finds Impl already in the set and leaves B unbound.
     */
    protected <T> void addService(Class<T> key, Class<? extends T> implementation) {
        if (serviceClasses.add(implementation)) {
            bind(implementation).in(Scopes.SINGLETON);
            // The key is linked to the implementation's singleton binding, so both the key and the
            // implementation resolve to one instance.
            bind(key).to(implementation);
        }
    }

    /** The tier's services, in the order they were added, as the injector built them. */
    public List<com.google.common.util.concurrent.Service> getServices(Injector injector) {
        List<com.google.common.util.concurrent.Service> services = new ArrayList<>();
        for (Class<?> serviceClass : serviceClasses) {
            // A registered class that is not a Guava Service fails this cast with
            // ClassCastException.
            services.add((com.google.common.util.concurrent.Service) injector.getInstance(serviceClass));
        }
        return services;
    }
}
