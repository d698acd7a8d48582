/*
 * Reads fields from a file's version resource by path, with one key defined and all failures
 * reported as IOException.
 */
package com.renrilin.os.win;

import java.io.IOException;

/** The Windows metadata of files; bound on every OS. */
public interface IWindowsFileMetadata {

    /** The fields of a file's version resource. */
    enum FileInformationKey {
        /**
         * The only key defined, so it is the only field callers can request.
         */
        OriginalFilename
    }

    /**
     * The value of the field in the file's version resource.
     *
     * @throws IOException when the file can't be read or has no such field, or off Windows
     */
    String getFileMetadataInformation(String path, FileInformationKey key) throws IOException;
}
