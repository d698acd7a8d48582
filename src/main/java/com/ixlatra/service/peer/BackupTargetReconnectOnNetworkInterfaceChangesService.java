/*
 * A Guava idle service of the authorized tier whose start-up and shut-down run no code, so
 * starting and stopping it only moves it through the service states.
 */
package com.ixlatra.service.peer;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's service that reconnects backup targets when the network interfaces change. */
public class BackupTargetReconnectOnNetworkInterfaceChangesService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
