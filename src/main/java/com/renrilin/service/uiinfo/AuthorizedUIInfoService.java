/*
 * Declares a UI information service for the authorized tier whose start and stop do no work;
 * Guava's AbstractIdleService runs both on a thread of its own.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's UI information service. */
public class AuthorizedUIInfoService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
