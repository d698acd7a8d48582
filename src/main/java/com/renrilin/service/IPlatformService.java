package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.google.common.util.concurrent.Service;

/**
 * A service of the platform tier: it runs whether or not the device is authorized.
 */
public interface IPlatformService extends Service {
    /**
     * Called when the device is deauthorized, so the service can drop what belonged to the authorized state.
     */
    default void deauthorize() {
    }

    /**
     * Writes the service's state to the given logger (for a dump).
     */
    default void log(Logger log) {
    }
}
