package com.renrilin.backup.restore;

/**
 * What a restore does with a file that already exists where it restores to.
 */
public enum ExistingFilesRestoreStrategy {
    /** Keep the existing file when it is newer than the restored version. */
    SKIP_IF_NEWER,
    /** Replace the existing file. */
    OVERWRITE_ORIGINAL
}
