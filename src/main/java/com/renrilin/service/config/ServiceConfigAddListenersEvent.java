/*
 * An immutable event that carries a freshly loaded config to bus subscribers, so they can register
 * their listeners on it.
 */
package com.renrilin.service.config;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Posted on the event bus when a config has been loaded: subscribers attach their listeners to it.
 */
public class ServiceConfigAddListenersEvent {
    private final ServiceConfig config;

    public ServiceConfigAddListenersEvent(ServiceConfig config) {
        this.config = config;
    }

    public ServiceConfig getConfig() {
        return config;
    }
}
