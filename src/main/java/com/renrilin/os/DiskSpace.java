/*
 * Reads the volume's space through File on every call; nothing is cached, so the values follow the
 * disk.
 */
package com.renrilin.os;

import java.io.File;

/**
 * The space of the volume that holds a folder, in bytes.
 */
public class DiskSpace {
    private final File dir;

    public DiskSpace(File dir) {
        this.dir = dir;
    }

    /** The space this process may use. */
    public long getFreeSpace() {
        return dir.getUsableSpace();
    }

    public long getTotalSpace() {
        return dir.getTotalSpace();
    }
}
