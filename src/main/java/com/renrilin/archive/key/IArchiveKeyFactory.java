package com.renrilin.archive.key;

/**
 * Makes archive keys that are only their key bytes, without metadata.
 */
public interface IArchiveKeyFactory {

    /**
     * @return a new random key
     */
    IArchiveKey createWithoutMetadata();

    /**
     * @param key the key bytes, e.g. as {@link IArchiveKey#getEncoded()} gave them; they are copied
     * @return the key with these bytes
     */
    IArchiveKey createWithoutMetadata(byte[] key);
}
