package com.renrilin.crypto.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The cryptographic primitives the agent takes from the configured JCA providers.
 */
public interface ICode42CryptoFallback {

    /**
     * @param algorithm a JCA digest name, e.g. "SHA-256"
     * @return a new digest of that algorithm
     */
    MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException;
}
