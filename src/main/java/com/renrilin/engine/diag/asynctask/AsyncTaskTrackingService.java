/*
 * A Guava idle service for the authorized tier, implementing the task-tracking interface with
 * empty start-up and shut-down.
 */
package com.renrilin.engine.diag.asynctask;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's tracker of the engine's asynchronous tasks. */
public class AsyncTaskTrackingService extends AbstractIdleService implements IAuthorizedService, IAsyncTaskTrackingService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
