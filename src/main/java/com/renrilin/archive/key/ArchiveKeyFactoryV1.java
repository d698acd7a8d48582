/*
 * Creates V1 keys either from fresh AES key generation or from given bytes; both paths give
 * ArchiveKeyV1 an array that only it holds.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.SecureRandomUtil;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * V1 keys are 256-bit AES keys from the JVM's key generator.
 */
final class ArchiveKeyFactoryV1 implements IArchiveKeyFactory {
    /**
     * PasswordArchiveKeyEncryptorV1 also uses this as its PBKDF2 output length, so derived and
     * generated keys are both 32 bytes.
     */
    static final int KEY_BITS = 256;

    @Override
    public IArchiveKey createWithoutMetadata() {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, SecureRandomUtil.getNewInstance());
            return new ArchiveKeyV1(generator.generateKey().getEncoded());
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("No AES key generator", e);
        }
    }

    @Override
    public IArchiveKey createWithoutMetadata(final byte[] key) {
        // Cloned, so later changes to the caller's array do not alter the key.
        return new ArchiveKeyV1(key.clone());
    }
}
