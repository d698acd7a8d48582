package com.renrilin.backup.restore;

/**
 * Whose ownership restored files get.
 */
public enum FilePermissionsRestoreStrategy {
    /** The user the restore runs for. */
    CURRENT,
    /** The owner the file had when it was backed up. */
    ORIGINAL
}
