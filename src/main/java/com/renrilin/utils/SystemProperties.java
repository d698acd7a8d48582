/*
 * Wraps JVM system property reads in static methods that identify the OS and architecture, decide
 * whether this is a system-wide install, and build one-line descriptions for logs. Every result
 * comes from System.getProperty at the time of the call, so setProperty changes what later calls
 * return.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.utils.properties.AbstractProperty;

import java.util.Map;
import java.util.TreeMap;

/**
 * The process's view of its platform: OS, architecture, install type and JVM, read from the JVM system properties.
 */
public final class SystemProperties {
    /** Set to true for a developer's run. */
    public static final String DEV_ENV = "c42.devEnv";
    /** Set to true or false to say whether this is a system-wide install; else it is one when running as root. */
    public static final String ROOT_INSTALL = "c42.rootInstall";

    private SystemProperties() { }

    public static Os getOs() {
        return Os.fromName(System.getProperty("os.name"));
    }

    public static boolean isOs(Os os) {
        return getOs() == os;
    }

    public static boolean isArch64bit() {
        String arch = System.getProperty("os.arch", "");
        // An os.arch value such as amd64 or aarch64 contains 64, and sun.arch.data.model covers
        // JVMs whose arch name lacks it.
        return arch.contains("64") || "64".equals(System.getProperty("sun.arch.data.model"));
    }

    public static boolean isRootInstall() {
        String configured = System.getProperty(ROOT_INSTALL);
        if (configured != null) {
            // Any value other than true in any letter case, for example yes, counts as false.
            return Boolean.parseBoolean(configured);
        }
        // Without the setting, Windows always counts as a system-wide install; on other systems
        // only a process run by the user named root does.
        return isOs(Os.Windows) || "root".equals(getUserName());
    }

    public static boolean isDevEnv() {
        // Boolean.getBoolean is true only when the property is set to true in any letter case.
        return Boolean.getBoolean(DEV_ENV);
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getOptional(String key) {
        return System.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    public static void setProperty(AbstractProperty<?> property, Object value) {
        // String.valueOf stores a null value as the text null.
        System.setProperty(property.getName(), String.valueOf(value));
    }

    public static String getOsDetails() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    public static String getJvmDetails() {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version") + " ("
                + System.getProperty("java.vm.vendor") + ")";
    }

    public static String getMemoryDetails() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division rounds each figure down, so 1.9 MB free shows as 1MB.
        long mb = 1024 * 1024;
        return String.format("Memory: max=%dMB total=%dMB free=%dMB", runtime.maxMemory() / mb,
                runtime.totalMemory() / mb, runtime.freeMemory() / mb);
    }

    /** Writes every JVM system property, sorted by name, to the logger. */
    public static void dumpProperties(Logger log) {
        // TreeMap sorts by key, and both keys and values become text so that entries that aren't
        // strings print too.
        Map<String, String> sorted = new TreeMap<>();
        System.getProperties().forEach((k, v) -> sorted.put(String.valueOf(k), String.valueOf(v)));
        sorted.forEach((k, v) -> log.info("{}={}", k, v));
    }
}
