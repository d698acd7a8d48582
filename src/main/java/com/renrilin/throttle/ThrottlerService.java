/*
 * Implements the throttler contract with a Guava idle service whose startUp and shutDown do
 * nothing, so it holds no state.
 */
package com.renrilin.throttle;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's backup throttler. */
public class ThrottlerService extends AbstractIdleService implements IAuthorizedService, IThrottlerService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
