/*
 * Answers each primitive lookup by asking the JCA by name, so the first installed provider that
 * supports it is used. Each call returns a new object.
 */
package com.renrilin.crypto.jce;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;

/**
 * Takes every primitive from the JVM's installed providers in their order of preference.
 */
public class JcaCryptoFallback implements ICode42CryptoFallback {

    @Override
    public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no provider knows the name.
        return MessageDigest.getInstance(algorithm);
    }

    @Override
    public Cipher getCipher(String transformation) throws GeneralSecurityException {
        // An unknown algorithm throws NoSuchAlgorithmException and an unknown padding throws
        // NoSuchPaddingException; both are GeneralSecurityExceptions.
        return Cipher.getInstance(transformation);
    }

    @Override
    public SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return SecretKeyFactory.getInstance(algorithm);
    }
}
