package com.renrilin.backup.restore;

/**
 * Who asked for a restore.
 */
public enum RestoreType {
    /** A user on a device (the UI or the device itself). */
    CLIENT
}
