/*
 * Thread-safe accumulator of FileVersion results: every method locks the instance, so adds from
 * several threads keep their insertion order and readers get a consistent view.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * File versions, in the order they were added.
 */
public class FileVersionSet {
    private final List<FileVersion> fileVersions = new ArrayList<>();

    public synchronized void add(FileVersion fileVersion) {
        fileVersions.add(fileVersion);
    }

    /** A copy of the versions. */
    public synchronized Collection<FileVersion> getFileVersions() {
        // Returns a snapshot list, so callers can iterate it while other threads keep adding.
        return new ArrayList<>(fileVersions);
    }

    @Override
    public synchronized String toString() {
        return "FileVersionSet" + fileVersions;
    }
}
