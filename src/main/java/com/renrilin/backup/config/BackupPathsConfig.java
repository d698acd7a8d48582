package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.Time;

/**
 * What a backup set backs up, and when that selection last changed.
 */
public class BackupPathsConfig extends ConfigGroup {
    public final ConfigItem<PathSet> pathSet = new PathSetItem();
    /** Milliseconds since 1970; 0 until first set. */
    public final ConfigItem<Long> lastModified = new ConfigItem<>(Long.class, 0L);

    public void setLastModifiedToNow() {
        lastModified.setValue(Time.getNowInMillis());
    }
}
