/*
 * Reports where the UI's HTTP server listens, using two settings declared in a nested property
 * container. Each property finds its own annotated field in Properties, so the annotation's name
 * and default decide which JVM system property is read. getUiConnectionDetails reads both settings
 * again on every call, and the service's start and stop do nothing.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.service.IUniversalService;
import com.renrilin.utils.properties.AbstractProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * Tells where the UI server listens: the address and port from the properties below, loopback by default.
 */
public class UIInfoService extends AbstractIdleService implements IUniversalService {
    @PropertyContainer
    public static final class Properties {
        private Properties() { }

        /**
         * The raw text is returned as it stands; a blank system property makes getValue return
         * null without calling parse.
         */
        @Property(name = "httpServer-address", defaultValue = "127.0.0.1", requiresRestart = true)
        @PropertyDescription("The address the http server listens on")
        public static final AbstractProperty<String> ADDRESS = new AbstractProperty<>() {
            @Override
            protected String parse(final String raw) {
                return raw;
            }
        };

        /**
         * IntProperty.create records Properties as its container, so the annotation on this field
         * supplies its name and default.
         */
        @Property(name = "httpServer-port", defaultValue = "4244", requiresRestart = true)
        @PropertyDescription("The port the http server listens on")
        public static final IntProperty PORT = IntProperty.create();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }

    public UIConnectionDetails getUiConnectionDetails() {
        return new UIConnectionDetails(Properties.ADDRESS.getValue(), Properties.PORT.getValue());
    }
}
