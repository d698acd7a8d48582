/*
 * Groups the migration switch, which is off by default, with the tool type name, which defaults to
 * "USMT".
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;

/**
 * Device migration settings.
 */
public class MigrationConfig extends ConfigGroup {
    public final ConfigItem<Boolean> migrationEnabled = new ConfigItem<>(Boolean.class, false);
    /** The name of the migration tool type to use. */
    public final ConfigItem<String> migrationToolType = new ConfigItem<>(String.class, "USMT");
}
