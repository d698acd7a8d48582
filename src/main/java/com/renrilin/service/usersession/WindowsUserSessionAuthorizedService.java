package com.renrilin.service.usersession;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's Windows user session service. */
public class WindowsUserSessionAuthorizedService extends AbstractIdleService implements IAuthorizedService {
    /**
     * Its Guava idle-service lifecycle runs empty startUp and shutDown methods, so starting or
     * stopping it changes no state.
     */
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
