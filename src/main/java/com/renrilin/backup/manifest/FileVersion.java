/*
 * Bundles a FileId, the BackupFile it names and one Version into an immutable, serializable search
 * result. getRestorePath converts that result into the form a restore selection uses.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.RestorePath;

import java.io.Serializable;

/**
 * A version of a file that an archive search found.
 */
public class FileVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    private final FileId fileId;
    private final BackupFile backupFile;
    private final Version version;

    public FileVersion(FileId fileId, BackupFile backupFile, Version version) {
        this.fileId = fileId;
        this.backupFile = backupFile;
        this.version = version;
    }

    public FileId getFileId() {
        return fileId;
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public Version getVersion() {
        return version;
    }

    /** The file's source path, selected for a restore. */
    public RestorePath getRestorePath() {
        // Builds a new RestorePath on each call from only the BackupFile's path and directory
        // flag, so every version of one file yields the same path and flag.
        return new RestorePath(backupFile.getSourcePath(), backupFile.isDirectory());
    }

    @Override
    public String toString() {
        return "FileVersion[" + fileId + ", " + backupFile + ", " + version + "]";
    }
}
