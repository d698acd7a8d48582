package com.renrilin.backup.restore;

/**
 * What a client restore is for.
 */
public enum ClientRestoreSubType {
    /** Files the user picked to restore. */
    STANDARD,
    /** The full restore onto the new device of a device migration. */
    DEVICE_MIGRATION,
    /** The Windows user profile archive of a device migration, for the USMT tools. */
    USMT_PROFILE
}
