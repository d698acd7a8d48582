package com.renrilin.backup;

/**
 * One end of a backup: the sending client or the receiving server.
 */
public interface IBackupEntity {
    /**
     * Writes the archive's manifest (the files it holds) to the dump log.
     *
     * @param nowMs the time the dump is taken at
     * @param includeFileHistories whether every version of each file is listed
     * @param decryptFiles whether file names are decrypted for the listing
     */
    void dumpManifest(long nowMs, boolean includeFileHistories, boolean decryptFiles);
}
