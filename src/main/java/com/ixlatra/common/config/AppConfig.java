/*
 * Declares the application's conf folder path as a property, through the container annotation on a
 * private nested holder class.
 */
package com.ixlatra.common.config;

import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/** Where the installed application keeps its configuration. */
public final class AppConfig {
    private AppConfig() { }

    @PropertyContainer
    public static final class AppConfigProperties {
        private AppConfigProperties() { }

        /**
         * Defaults to the relative "conf" folder; because of requiresRestart, a changed value
         * applies only after a restart.
         */
        @Property(name = "c42.app.conf.path", defaultValue = "conf", requiresRestart = true)
        @PropertyDescription("The installed conf folder; on Linux its parent is the app data folder")
        public static final PathProperty DEFAULT_PATH = PathProperty.create();
    }
}
