/*
 * Immutable, serializable record of one archive entry's source path and whether it is a directory;
 * FileVersion wraps it and turns it into a RestorePath.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * A file as an archive knows it: the path it had on the source computer.
 */
public class BackupFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sourcePath;
    private final boolean directory;

    public BackupFile(String sourcePath, boolean directory) {
        this.sourcePath = sourcePath;
        this.directory = directory;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Prints only the path, so FileVersion.toString shows the path without the directory flag.
     */
    @Override
    public String toString() {
        return sourcePath;
    }
}
