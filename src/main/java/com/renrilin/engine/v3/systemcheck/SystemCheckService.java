/*
 * A Guava idle service for the authorized tier; its start-up and shut-down do nothing, so running
 * it only changes state.
 */
package com.renrilin.engine.v3.systemcheck;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's v3 engine system check. */
public class SystemCheckService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
