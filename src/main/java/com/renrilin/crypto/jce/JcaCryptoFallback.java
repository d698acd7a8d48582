package com.renrilin.crypto.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Takes every primitive from the JVM's installed providers in their order of preference.
 */
public class JcaCryptoFallback implements ICode42CryptoFallback {

    @Override
    public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }
}
