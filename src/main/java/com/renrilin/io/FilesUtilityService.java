/*
 * Delegates temp-file creation, whole-file writes and deletes to java.nio.file.Files through
 * instance methods that callers can override.
 */
package com.renrilin.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@link Files} operations behind an injectable seam.
 */
public class FilesUtilityService {

    /** Creates an empty file in the default temp directory. */
    public Path createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix);
    }

    /** Writes the bytes to the file, replacing what it held. */
    public void write(Path path, byte[] bytes) throws IOException {
        // With no open options, Files.write creates the file or truncates it before writing.
        Files.write(path, bytes);
    }

    /** Deletes the file; a missing file is no error. */
    public void delete(Path path) throws IOException {
        Files.deleteIfExists(path);
    }
}
