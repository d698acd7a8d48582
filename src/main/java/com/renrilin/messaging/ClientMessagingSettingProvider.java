/*
 * Looks a setting up as a JVM system property and returns an Integer when the trimmed text parses,
 * the raw string otherwise, and null when the property is unset.
 */
package com.renrilin.messaging;

import com.ixlatra.service.CPService;

/**
 * The agent's messaging settings: the JVM system properties of those names, which the UDB's stored system
 * properties set at start.
 */
public class ClientMessagingSettingProvider implements IMessagingSettingProvider {
    private final CPService app;

    public ClientMessagingSettingProvider(CPService app) {
        this.app = app;
    }

    @Override
    public Object fetchSetting(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return null;
        }
        try {
            // " 42 " gives 42, while "4x" or "1.5" comes back as a String, untrimmed.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
