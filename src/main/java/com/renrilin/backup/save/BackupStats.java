/*
 * Holds one BackupUsageStats, created with this object and returned by reference, so callers
 * update its counts in place.
 */
package com.renrilin.backup.save;

/**
 * The statistics of one backup client.
 */
public class BackupStats {
    private final BackupUsageStats overallUsageStats = new BackupUsageStats();

    /** The counts over all backup sets. */
    public BackupUsageStats getOverallUsageStats() {
        return overallUsageStats;
    }
}
