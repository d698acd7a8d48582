/*
 * Loads the version resource once, when the class initializes, and serves its productVersion and
 * buildNumber entries. It also derives other forms from them: a numeric build number, a single
 * comparable version number and a joined string.
 */
package com.ixlatra.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The agent's version and build number, from the version resource the build fills in.
 */
public final class CPVersion {
    /**
     * Filled once at class load; a read failure throws from the static initializer, and the class
     * cannot be used afterwards.
     */
    private static final Properties VERSION = load();

    private CPVersion() { }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = CPVersion.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the agent version", e);
        }
        return properties;
    }

    /** The product version as text, e.g. "1.0.0". */
    public static String getProductVersion() {
        return VERSION.getProperty("productVersion");
    }

    public static String getBuildNumber() {
        return VERSION.getProperty("buildNumber");
    }

    public static long getBuildNumberAsLong() {
        // Throws NumberFormatException when the build number is missing or is not a whole number.
        return Long.parseLong(getBuildNumber());
    }

    /**
     * The product version as one number, major * 1,000,000 + minor * 1,000 + patch (1.0.0 gives 1000000).
     */
    public static long getVersion() {
        long version = 0;
        // Any suffix after "-" is dropped first, so "1.2.3-beta" yields 1, then 1002, then
        // 1002003.
        for (String part : getProductVersion().split("-")[0].split("\\.")) {
            version = version * 1000 + Long.parseLong(part);
        }
        return version;
    }

    /** E.g. "1.0.0.1": the product version and the build number. */
    public static String asString() {
        return getProductVersion() + "." + getBuildNumber();
    }
}
