/*
 * Instance wrapper over the static CPVersion calls, so callers can receive the version through an
 * object instead of through static access.
 */
package com.ixlatra.common;

/** The agent's version for services that take it injected. */
public class CPVersionService {

    /** The product version as one number, see {@link CPVersion#getVersion()}. */
    public long getVersionNumber() {
        return CPVersion.getVersion();
    }

    public long getBuildNumber() {
        return CPVersion.getBuildNumberAsLong();
    }

    public String getProductVersion() {
        return CPVersion.getProductVersion();
    }
}
