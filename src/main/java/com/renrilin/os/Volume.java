package com.renrilin.os;

import java.io.File;

/**
 * A mounted volume, by its root directory.
 */
public record Volume(File rootDir) {
}
