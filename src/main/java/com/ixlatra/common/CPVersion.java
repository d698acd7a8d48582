package com.ixlatra.common;

/**
 * The agent's version. Minimal for now: only the version number the config records.
 */
public final class CPVersion {
    private static final String PRODUCT_VERSION = "1.0.0";

    private CPVersion() { }

    /**
     * The product version as one number, major * 1,000,000 + minor * 1,000 + patch (1.0.0 gives 1000000).
     */
    public static long getVersion() {
        long version = 0;
        for (String part : PRODUCT_VERSION.split("\\.")) {
            version = version * 1000 + Long.parseLong(part);
        }
        return version;
    }
}
