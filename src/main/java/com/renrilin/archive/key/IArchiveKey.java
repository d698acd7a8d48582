package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

import java.io.Serializable;

/**
 * A secret key: the data key that archives are encrypted with, or the login key the authority issues.
 */
public interface IArchiveKey extends Serializable {

    /**
     * @return the SHA-256 checksum of the key bytes, which tells keys apart without showing them
     */
    IDigestValue getHash();

    /**
     * @return the number of key bytes
     */
    int getLength();

    /**
     * @return a copy of the key bytes
     */
    byte[] getEncoded();
}
