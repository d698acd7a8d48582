package com.ixlatra.common.config;

/**
 * The tool that upgrades a stored config to the current version.
 */
public interface ConfigUpgradeToolInterface {
    /**
     * While deferred, the tool does not save the config it upgrades.
     */
    void setDeferred(boolean deferred);
}
