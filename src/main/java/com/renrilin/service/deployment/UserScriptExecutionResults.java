/*
 * An immutable holder for what a deployment user script reported: a username, plus a home
 * directory and an org registration key that are each null when the script gave none. The toString
 * never prints the key itself.
 */
package com.renrilin.service.deployment;

import java.nio.file.Path;

/**
 * What a deployment user script detected: the username, and the user home and org registration key when it
 * printed them.
 */
public class UserScriptExecutionResults {
    private final String username;
    private final Path userHomeDir;
    private final String orgRegKey;

    /**
     * @param userHomeDir null when the script gave none
     * @param orgRegKey null when the script gave none
     */
    public UserScriptExecutionResults(String username, Path userHomeDir, String orgRegKey) {
        this.username = username;
        this.userHomeDir = userHomeDir;
        this.orgRegKey = orgRegKey;
    }

    public String getUsername() {
        return username;
    }

    /** Null when the script gave none. */
    public Path getUserHomeDir() {
        return userHomeDir;
    }

    /** Null when the script gave none. */
    public String getOrgRegKey() {
        return orgRegKey;
    }

    @Override
    public String toString() {
        // Prints "set" or "none" in place of the registration key, so logging these results never
        // writes the key's value; the username and home directory print as they are, with null
        // shown as "null".
        return "UserScriptExecutionResults[username=" + username + ", userHomeDir=" + userHomeDir
            + ", orgRegKey=" + (orgRegKey == null ? "none" : "set") + "]";
    }
}
