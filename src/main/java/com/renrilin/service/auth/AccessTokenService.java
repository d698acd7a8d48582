/*
 * An authorized-tier service with no start or stop work; it only takes part in the tier's Guava
 * service lifecycle.
 */
package com.renrilin.service.auth;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's access token service. */
public class AccessTokenService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
