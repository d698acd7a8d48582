/*
 * Builds a selected PathV3 with no plan and this computer's default case flag.
 */
package com.renrilin.io.path;

/**
 * A file or folder as an archive holds it, selected for a restore.
 */
public class RestorePath extends PathV3 {
    private static final long serialVersionUID = 1L;

    public RestorePath(String path, boolean directory) {
        super(path, null, directory, true);
    }
}
