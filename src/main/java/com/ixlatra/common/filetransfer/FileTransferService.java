/*
 * Holds one instance, made when the class loads; the private constructor leaves getInstance as the
 * only way to reach it.
 */
package com.ixlatra.common.filetransfer;

/** The file transfer service; the universal tier binds its one instance. */
public final class FileTransferService {
    private static final FileTransferService INSTANCE = new FileTransferService();

    private FileTransferService() { }

    public static FileTransferService getInstance() {
        return INSTANCE;
    }
}
