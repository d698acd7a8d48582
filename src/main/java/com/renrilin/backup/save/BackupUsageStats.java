/*
 * Two volatile counters with plain getters and setters, so a backup thread can publish counts that
 * other threads read without locking.
 */
package com.renrilin.backup.save;

/**
 * How much of a selection still waits to be backed up. The backup updates the counts as it runs.
 */
public class BackupUsageStats {
    /**
     * Setters overwrite the values whole; there is no increment, and the two counts are not
     * updated together atomically.
     */
    private volatile long numRemainingFilesToBackup;
    private volatile long numScheduledFiles;

    /** Files found changed and not yet backed up. */
    public long getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public void setNumRemainingFilesToBackup(long numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    /** Files the file watcher reported and the backup has not yet looked at. */
    public long getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public void setNumScheduledFiles(long numScheduledFiles) {
        this.numScheduledFiles = numScheduledFiles;
    }

    @Override
    public String toString() {
        // Prints both counts, e.g. remaining=3, scheduled=10.
        return "remaining=" + numRemainingFilesToBackup + ", scheduled=" + numScheduledFiles;
    }
}
