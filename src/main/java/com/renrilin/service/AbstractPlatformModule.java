/*
 * Records startup job classes in registration order and, once an injector exists, has it build
 * each one, so the caller gets ready-to-run jobs to execute before the platform services start.
 */
package com.renrilin.service;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

/** The platform tier: its services, and the startup jobs that run, in order, before those services start. */
public abstract class AbstractPlatformModule extends AbstractServiceModule {
    private final List<Class<? extends Runnable>> startupJobs = new ArrayList<>();

    @Override
    protected void configure() {
    }

    protected void addStartupJob(Class<? extends Runnable> job) {
        startupJobs.add(job);
    }

    /**
     * Each job is built by the given injector, so it receives its dependencies. The list keeps the
     * add order and is unmodifiable, because Stream.toList returns an unmodifiable list.
     */
    public List<Runnable> getStartupJobs(Injector injector) {
        return startupJobs.stream().map(job -> (Runnable) injector.getInstance(job)).toList();
    }
}
