/*
 * A Guava idle service for the authorized tier whose start-up and shut-down are empty, so running
 * it only changes its service state.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's check after a backup session. */
public class BackupSessionPostValidationService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
