package com.renrilin.os.win.vss;

import java.io.File;

/**
 * A file and its copy in a volume shadow set, which can be read while the real file is locked.
 */
public record VolumeShadowFile(File realFile, File shadowFile) {
}
