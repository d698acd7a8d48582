package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.service.IPlatformService;

/**
 * Bound to ServiceConfigService in PlatformModule. Changing the live config does not write it; one
 * of the save or persist calls is needed, and only saveConfig(long) reports a result.
 */
public interface IServiceConfig extends IPlatformService {
    /**
     * Returns a live (read-only) config that can change at any time.
     *
     * @return the config
     */
    ServiceConfig getConfig();

    /**
     * Flags the config as dirty so that it can be persisted asynchronously in a different thread at some point in the
     * future (not even necessarily right after any current thread is done with the config). NOTE: If you have changed
     * the the version of the config, be sure to call {@link #persist} to ensure the new version is written to disk.
     */
    void saveConfig();

    /**
     * Calls {@link #saveConfig()} in addition to ignoring some versions checks.
     */
    void saveConfigWithPathSetLockOverride();

    /**
     * Flags the config as dirty so that it can be persisted asynchronously, but IMMEDIATELY. All the CURRENT tasks MUST
     * be done with the config.
     */
    void saveConfigNow();

    /**
     * Saves the config for the given version.
     *
     * @param version
     */
    ConfigUpdater.Result saveConfig(long version);

    /**
     * Persists the in-memory version of config.
     */
    void persist();
}
