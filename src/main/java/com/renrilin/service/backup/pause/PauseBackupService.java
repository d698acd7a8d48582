/*
 * An authorized-tier service with empty start and stop steps that marks itself as the backup pause
 * service for the tier to register.
 */
package com.renrilin.service.backup.pause;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's backup pause service. */
public class PauseBackupService extends AbstractIdleService implements IAuthorizedService, IPauseBackupService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
