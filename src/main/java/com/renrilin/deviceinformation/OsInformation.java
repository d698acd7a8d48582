/*
 * Carries OS and JVM details as Properties; the getter returns the same instance it was given, not
 * a copy.
 */
package com.renrilin.deviceinformation;

import java.util.Properties;

/** What the device tells the authority about its OS and JVM, as name/value properties. */
public class OsInformation {
    private final Properties properties;

    public OsInformation(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
