package com.renrilin.archive.key;

import java.security.GeneralSecurityException;

/**
 * Protects archive keys with a secret.
 */
public interface IArchiveKeyEncryptor {

    /**
     * @throws IllegalStateException when the JVM lacks the primitives
     */
    IEncryptedArchiveKey encrypt(IArchiveKey key);

    /**
     * @throws GeneralSecurityException when the secret is not the one the key was encrypted with, or the
     *         encrypted key was altered
     */
    IArchiveKey decrypt(IEncryptedArchiveKey encryptedKey) throws GeneralSecurityException;
}
