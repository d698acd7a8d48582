/*
 * Declares, through the property annotations, a tunable wait between service tiers; the outer
 * class only holds the container and cannot be instantiated.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * How long the service tiers wait for each other.
 */
public final class ServiceTimeoutConfig {
    private ServiceTimeoutConfig() { }

    @PropertyContainer
    public static final class Config {
        private Config() { }

        @Property(name = "service.authorizedWaitForServicesSeconds", defaultValue = "60")
        @PropertyDescription("Seconds to wait for the authorized services to be running")
        public static final TimeProperty AUTHORIZED_WAIT_FOR_SERVICES = TimeProperty.create(TimeUnit.SECONDS);
    }
}
