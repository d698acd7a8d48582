/*
 * A Guava idle service whose startUp and shutDown do nothing, so it moves straight to running and
 * then to terminated when the authorized tier starts and stops its services.
 */
package com.ixlatra.service.backup.localarchive;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's local archive destinations; this agent backs up to none. */
public class LocalArchiveDestinationServiceImpl extends AbstractIdleService implements IAuthorizedService, LocalArchiveDestinationService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
