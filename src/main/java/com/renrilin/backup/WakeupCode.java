package com.renrilin.backup;

/**
 * Why the backup selector, which picks the next backup or restore work, was woken.
 */
public enum WakeupCode {
    /** A restore was queued or removed. */
    RESTORE_QUEUE_CHANGED,
    /** A backup to a given target was requested. */
    BACKUP_REQUESTED,
    /** The user's idle state is to be checked again. */
    IDLE_CHECK
}
