/*
 * An immutable event that hands subscribers the config about to be dropped, so they can remove
 * their listeners first.
 */
package com.renrilin.service.config;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Posted on the event bus before a config is dropped: subscribers detach their listeners from it.
 */
public class ServiceConfigRemoveListenersEvent {
    private final ServiceConfig config;

    public ServiceConfigRemoveListenersEvent(ServiceConfig config) {
        this.config = config;
    }

    public ServiceConfig getConfig() {
        return config;
    }
}
