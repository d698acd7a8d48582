/*
 * Runs as an authorized-tier idle service whose start and stop do nothing, so the service only
 * reports that it is running.
 */
package com.renrilin.backup.exclusions;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's network mount point exclusion. */
public class NetworkMountPointExclusionServiceImpl extends AbstractIdleService implements IAuthorizedService, NetworkMountPointExclusionService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
