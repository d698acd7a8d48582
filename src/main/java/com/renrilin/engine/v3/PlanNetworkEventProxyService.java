/*
 * A Guava idle service for the authorized tier whose start-up and shut-down are empty, so running
 * it only changes its state.
 */
package com.renrilin.engine.v3;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's proxy of plan network events. */
public class PlanNetworkEventProxyService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
