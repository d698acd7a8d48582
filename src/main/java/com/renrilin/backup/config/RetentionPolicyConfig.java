package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;

/**
 * How often a backup set keeps a version of a changed file.
 */
public class RetentionPolicyConfig extends ConfigGroup {
    /** Ms between versions. */
    public final ConfigItem<Long> backupFrequency = new ConfigItem<>(Long.class);
}
