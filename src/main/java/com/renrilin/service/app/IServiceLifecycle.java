package com.renrilin.service.app;

/**
 * Controls the life of the agent process.
 */
public interface IServiceLifecycle {
    /**
     * Stops the agent's services and ends the process.
     */
    void shutdown();
}
