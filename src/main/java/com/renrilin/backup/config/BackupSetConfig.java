/*
 * Describes one backup set as a group of settings: name, paths, destinations, priority, retention,
 * run window, scan schedule, open-file handling and legal hold. Its id is not a setting.
 * BackupSetsConfigMap.put assigns it through the package-private setId when the set enters the
 * map.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.keys.BackupSetId;

import java.util.Optional;

/**
 * One backup set: its name, what it backs up, where it goes and when.
 */
public class BackupSetConfig extends ConfigGroup {
    public final ConfigItem<String> name = new ConfigItem<>(String.class);
    public final BackupPathsConfig backupPaths = new BackupPathsConfig();
    /** The destination computers the set is backed up to. */
    public final DestinationsConfigMap destinations = new DestinationsConfigMap();
    /** The rank among the sets: a lower number is backed up first; none comes last. */
    public final ConfigItem<Integer> priority = new ConfigItem<>(Integer.class);
    public final RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();
    /** When backup may run, e.g. "always" or "22:00-06:00". */
    public final ConfigItem<String> backupRunWindow = new ConfigItem<>(String.class);
    /** Ms between full scans of the selection. */
    public final ConfigItem<Long> scanInterval = new ConfigItem<>(Long.class);
    /** Time of day of the full scan, e.g. "03:00". */
    public final ConfigItem<String> scanTime = new ConfigItem<>(String.class);
    public final ConfigItem<Boolean> backupOpenFiles = new ConfigItem<>(Boolean.class);
    /** Set by the authority when the set's archives are under legal hold and must keep every path. */
    public final ConfigItem<Boolean> legalHold = new ConfigItem<>(Boolean.class, false);

    /**
     * Boxed and volatile. It is null until the set is put in a map, and any thread can read it
     * without the map's lock.
     */
    private volatile Long id;

    /**
     * The id the set has in the config's map of backup sets; empty for a set in no map.
     */
    public Optional<BackupSetId> getBackupSetId() {
        // The field is read once into a local, so a concurrent setId cannot change it between the
        // null check and its use.
        Long current = id;
        return current == null ? Optional.empty() : Optional.of(BackupSetId.of(current));
    }

    void setId(long id) {
        this.id = id;
    }

    public boolean isLegalHold() {
        // Null-safe: a cleared value counts as no hold.
        return Boolean.TRUE.equals(legalHold.getValue());
    }

    @Override
    public String toString() {
        return "BackupSetConfig[id=" + id + ", name=" + name + "]";
    }
}
