/*
 * Holds a static helper that normalises path separators; the class cannot be instantiated.
 */
package com.renrilin.io;

/**
 * Static path helpers.
 */
public final class FileUtility {
    private FileUtility() { }

    /**
     * Turns Windows separators into forward slashes, the separator of the agent's paths on every OS.
     */
    public static String fixSeparators(String path) {
        // A null path comes back as null, and every backslash is replaced on any OS, including one
        // inside a Linux file name.
        return path == null ? null : path.replace('\\', '/');
    }
}
