/*
 * An idle Guava service that is registered both as the authorized tier's service and as the
 * migration restore interface. Starting it and stopping it change no state.
 */
package com.ixlatra.service.migration;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's migration restore service; the device migration services do the restoring. */
public class MigrationRestoreService extends AbstractIdleService implements IMigrationRestoreService, IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
