/*
 * Implements the reconnect service with empty start and stop steps, so starting and stopping the
 * universal tier only moves this service's Guava state.
 */
package com.renrilin.service.auth;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authority connection is made again by the scheduled re-login, so this service holds nothing of its own. */
public class AuthorityReconnectServiceImpl extends AbstractIdleService implements AuthorityReconnectService, IUniversalService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
