/*
 * Holds the peer settings as typed config items: the authority location and the last synced
 * version and build are marked local-only, the proxy flag and PAC URL are not, and a central
 * config group nests inside.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.LocalOnly;

/**
 * How the agent reaches the authority.
 */
public class ServicePeerConfig extends ConfigGroup {
    @LocalOnly
    public final ConfigItem<AuthorityLocation> authority = new AuthorityLocationItem();
    /** The agent version that last synced its config with the authority. */
    @LocalOnly
    public final ConfigItem<Long> lastKnownVersion = new ConfigItem<>(Long.class);
    @LocalOnly
    public final ConfigItem<Long> lastKnownBuildNumber = new ConfigItem<>(Long.class);
    /**
     * Reads false until set.
     */
    public final ConfigItem<Boolean> useProxy = new ConfigItem<>(Boolean.class, false);
    /** The proxy auto-config (PAC) file's URL. */
    public final ConfigItem<String> remotePACFileUrl = new ConfigItem<>(String.class);
    public final CentralConfig centralConfig = new CentralConfig();
}
