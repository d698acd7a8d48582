/*
 * Groups the agent's backup settings into one config group, whose fields are read and written as
 * its children. It holds two folder paths with defaults, the system excludes, two throttle rates
 * and the map of backup sets.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.PatternListItem;

/**
 * The backup settings: where the cache and the backup archives live, what is always left out, the
 * throttling, and the backup sets.
 */
public class BackupConfig extends ConfigGroup {
    /**
     * Defaults to "cache" until the config gives another value.
     */
    public final ConfigItem<String> cachePath = new ConfigItem<>(String.class, "cache");
    /**
     * Defaults to "backupArchives".
     */
    public final ConfigItem<String> manifestPath = new ConfigItem<>(String.class, "backupArchives");
    /** Regular expressions of paths never backed up, such as the agent's own folders. */
    public final PatternListItem systemExcludes = new PatternListItem();
    /** Throttle rates while the user is away (idle) and present (active). */
    public final ConfigItem<Integer> idleThrottleRate = new ConfigItem<>(Integer.class);
    public final ConfigItem<Integer> activeThrottleRate = new ConfigItem<>(Integer.class);
    /**
     * Keyed by set id. An XML that lists sets replaces the whole map.
     */
    public final BackupSetsConfigMap backupSets = new BackupSetsConfigMap();
}
