/*
 * Stateless derivation: the same secret and salt always give the same 32-byte key, so callers must
 * keep the salt to reproduce it.
 */
package com.renrilin.archive.key.v2;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a 256-bit key from a secret and a salt (PBKDF2 with HMAC-SHA256).
 */
public class KeyGeneratorV2 {
    /**
     * The round count is fixed in code, so changing it changes every derived key.
     */
    private static final int ITERATIONS = 10_000;
    private static final int KEY_BITS = 256;

    public byte[] deriveKey(char[] secret, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // PBKDF2WithHmacSHA256 is in every Java runtime.
            throw new IllegalStateException(e);
        }
    }
}
