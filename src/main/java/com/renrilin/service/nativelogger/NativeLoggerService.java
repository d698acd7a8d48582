/*
 * An idle service with empty start and stop steps. Its static lookup always returns an empty
 * Optional, so callers always take their no-native-logger path.
 */
package com.renrilin.service.nativelogger;

import com.renrilin.os.INativeLogger;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Optional;

/** The platform service around a native logger; no platform the agent runs on supplies one. */
public class NativeLoggerService extends AbstractIdleService {

    public static Optional<Class<? extends INativeLogger>> getNativeLoggerClass() {
        return Optional.empty();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
