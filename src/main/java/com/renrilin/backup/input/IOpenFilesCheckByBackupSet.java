package com.renrilin.backup.input;

/**
 * Whether a backup set backs up open files.
 */
public interface IOpenFilesCheckByBackupSet {
    /**
     * @param backupSetId may be null
     */
    boolean getBackupOpenFilesForBackupSetId(Long backupSetId);
}
