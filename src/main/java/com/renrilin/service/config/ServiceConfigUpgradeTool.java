/*
 * When run as a startup job, hands itself to ServiceConfig as the upgrade tool, and records the
 * deferred flag that the config sets on it.
 */
package com.renrilin.service.config;

import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;

/**
 * The platform startup job that upgrades a stored config to the current version. It registers itself with the
 * config; there is one config version so far, so a stored config needs no change.
 */
public class ServiceConfigUpgradeTool implements Runnable, ConfigUpgradeToolInterface {
    /**
     * The flag is volatile, so a value set by one thread is seen by isDeferred when it is called
     * on another.
     */
    private volatile boolean deferred;

    @Override
    public void run() {
        ServiceConfig.setUpgradeToolInterface(this);
    }

    @Override
    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
