/*
 * A Guice provider that copies five JVM system properties into a new OsInformation on each get, so
 * no result is cached.
 */
package com.renrilin.deviceinformation;

import com.renrilin.deviceinformation.properties.JvmProperty;
import com.google.inject.Provider;

import java.util.List;
import java.util.Properties;

/** Builds the device's {@link OsInformation} from the JVM's view of the OS, afresh on each call. */
public class OsInformationProvider implements Provider<OsInformation> {
    /**
     * The keys read, in this order; each is stored under the same name.
     */
    private static final List<String> NAMES = List.of("os.name", "os.version", "os.arch", "java.version", "java.vendor");

    private final JvmProperty jvmProperty;

    public OsInformationProvider(JvmProperty jvmProperty) {
        this.jvmProperty = jvmProperty;
    }

    @Override
    public OsInformation get() {
        Properties properties = new Properties();
        for (String name : NAMES) {
            // JvmProperty returns an empty string for an unset property, so every key is always
            // present and setProperty never receives null.
            properties.setProperty(name, jvmProperty.get(name));
        }
        return new OsInformation(properties);
    }
}
