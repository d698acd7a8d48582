/*
 * Groups the two bandwidth rates, which have no defaults, with the nested backup settings.
 */
package com.ixlatra.common.config;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;

/**
 * The backup service's settings.
 */
public class ServiceBackupConfig extends ConfigGroup {
    /** Network rates for fast and slow connections. */
    public final ConfigItem<Integer> highBandwidthRate = new ConfigItem<>(Integer.class);
    public final ConfigItem<Integer> lowBandwidthRate = new ConfigItem<>(Integer.class);
    public final BackupConfig backup = new BackupConfig();
}
