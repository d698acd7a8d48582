/*
 * An authorized-tier service with empty start and stop steps, together with the static choice of
 * which cloaking service class the platform registers.
 */
package com.renrilin.service.cloaking;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's device cloaking service. */
public class DeviceCloakingService extends AbstractIdleService implements IAuthorizedService {

    /** The cloaking service class this platform registers. */
    public static Class<? extends DeviceCloakingService> getCloakingServiceClass() {
        // Returns this class itself, so registering the result adds this service with its empty
        // start and stop steps.
        return DeviceCloakingService.class;
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
