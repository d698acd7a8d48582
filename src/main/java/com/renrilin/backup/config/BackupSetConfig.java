package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;

/**
 * One backup set: its name and what it backs up.
 */
public class BackupSetConfig extends ConfigGroup {
    public final ConfigItem<String> name = new ConfigItem<>(String.class);
    public final BackupPathsConfig backupPaths = new BackupPathsConfig();
}
