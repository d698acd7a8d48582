package com.ixlatra.common.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;

/**
 * The authority's central web service.
 */
public class CentralConfig extends ConfigGroup {
    /** The base URL of the authority's REST API. */
    public final ConfigItem<String> websiteHost = new ConfigItem<>(String.class);
}
