/*
 * Per-version pair of factories, one for keys and one for password encryptors;
 * ArchiveKeyAbstractFactory.getFactory picks the implementation.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.jce.ICode42CryptoFallback;

/**
 * Makes the keys of one {@link ArchiveKeyVersion} and the encryptors that protect them.
 */
public interface IArchiveKeyAbstractFactory {

    /**
     * The V1 implementation returns the same instance every time.
     */
    IArchiveKeyFactory createArchiveKeyFactory();

    /**
     * @param cryptoFallback where the encryptor takes its primitives from
     * @param password the password that protects the keys
     * @return an encryptor that protects keys with a key derived from the password
     */
    IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback, String password);
}
