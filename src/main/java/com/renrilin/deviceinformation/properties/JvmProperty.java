/*
 * Reads a system property, giving an empty string when it is unset.
 */
package com.renrilin.deviceinformation.properties;

/** Reads the JVM's system properties. */
public class JvmProperty {
    public String get(String name) {
        return System.getProperty(name, "");
    }
}
