package com.renrilin.crypto.jce;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;

/**
 * The cryptographic primitives the agent takes from the configured JCA providers.
 */
public interface ICode42CryptoFallback {

    /**
     * @param algorithm a JCA digest name, e.g. "SHA-256"
     * @return a new digest of that algorithm
     */
    MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException;

    /**
     * @param transformation a JCA cipher transformation, e.g. "AES/GCM/NoPadding"
     * @return a new, uninitialized cipher
     */
    Cipher getCipher(String transformation) throws GeneralSecurityException;

    /**
     * @param algorithm a JCA secret-key factory name, e.g. "PBKDF2WithHmacSHA256"
     * @return a new factory of that algorithm
     */
    SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException;
}
