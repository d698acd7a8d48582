/*
 * Supplies the V1 key factory and V1 password encryptors. The key factory is shared, while each
 * encryptor call builds a new encryptor bound to its password.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.jce.ICode42CryptoFallback;

/**
 * {@link ArchiveKeyVersion#V1}.
 */
final class ArchiveKeyAbstractFactoryV1 implements IArchiveKeyAbstractFactory {
    private final IArchiveKeyFactory keyFactory = new ArchiveKeyFactoryV1();

    @Override
    public IArchiveKeyFactory createArchiveKeyFactory() {
        return keyFactory;
    }

    @Override
    public IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(final ICode42CryptoFallback cryptoFallback,
                                                                       final String password) {
        return new PasswordArchiveKeyEncryptorV1(cryptoFallback, password);
    }
}
