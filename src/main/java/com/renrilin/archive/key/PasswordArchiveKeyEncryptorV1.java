/*
 * Turns a password into an AES key with PBKDF2 and uses it to seal or open one archive key per
 * call. encrypt draws a new salt and nonce, derives the key and packs everything into an
 * EncryptedArchiveKeyV1. decrypt reads the salt, iteration count and nonce back from that object
 * and derives the same key. Both go through cipher, which takes its primitives from the crypto
 * fallback.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts keys with AES-256-GCM under a key derived from the password by PBKDF2-HMAC-SHA256, with a fresh salt
 * and nonce each time. The GCM tag makes a wrong password fail instead of giving a wrong key.
 */
final class PasswordArchiveKeyEncryptorV1 implements IArchiveKeyEncryptor {
    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Each encrypt runs 600,000 PBKDF2 rounds, so every password attempt is costly; decrypt uses
     * the count stored in the key instead.
     */
    private static final int ITERATIONS = 600_000;
    private static final int SALT_BYTES = 16;
    /**
     * A fresh salt already gives a fresh derived key on every encrypt, and the 12-byte nonce is
     * random as well.
     */
    private static final int IV_BYTES = 12;
    /**
     * The 128-bit tag is appended to the ciphertext, so a 32-byte key encrypts to 48 bytes.
     */
    private static final int TAG_BITS = 128;

    private final ICode42CryptoFallback cryptoFallback;
    private final char[] password;

    PasswordArchiveKeyEncryptorV1(final ICode42CryptoFallback cryptoFallback, final String password) {
        this.cryptoFallback = cryptoFallback;
        this.password = password.toCharArray();
    }

    @Override
    public IEncryptedArchiveKey encrypt(final IArchiveKey key) {
        final SecureRandom random = SecureRandomUtil.getNewInstance();
        final byte[] salt = new byte[SALT_BYTES];
        final byte[] iv = new byte[IV_BYTES];
        random.nextBytes(salt);
        random.nextBytes(iv);
        try {
            final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt, ITERATIONS, iv);
            return new EncryptedArchiveKeyV1(salt, ITERATIONS, iv, cipher.doFinal(key.getEncoded()));
        } catch (final GeneralSecurityException e) {
            // Encryption can only fail here when the runtime lacks the algorithms, which matches
            // IArchiveKeyEncryptor.encrypt's contract.
            throw new IllegalStateException("Unable to encrypt the key", e);
        }
    }

    @Override
    public IArchiveKey decrypt(final IEncryptedArchiveKey encryptedKey) throws GeneralSecurityException {
        // The cast throws ClassCastException for any other IEncryptedArchiveKey implementation.
        final EncryptedArchiveKeyV1 encrypted = (EncryptedArchiveKeyV1) encryptedKey;
        final Cipher cipher = cipher(Cipher.DECRYPT_MODE, encrypted.salt, encrypted.iterations, encrypted.iv);
        // A wrong password derives a different key, so doFinal throws AEADBadTagException, a
        // GeneralSecurityException, instead of returning bytes.
        return new ArchiveKeyV1(cipher.doFinal(encrypted.ciphertext));
    }

    private Cipher cipher(final int mode, final byte[] salt, final int iterations, final byte[] iv)
        throws GeneralSecurityException {
        // Asking for 256 bits makes the derived key AES-256; PBEKeySpec works on its own copy of
        // the password.
        final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, ArchiveKeyFactoryV1.KEY_BITS);
        final SecretKey derived;
        try {
            derived = cryptoFallback.getSecretKeyFactory(KDF).generateSecret(spec);
        } finally {
            // Clears the spec's copy of the password even when the derivation throws.
            spec.clearPassword();
        }
        final Cipher cipher = cryptoFallback.getCipher(CIPHER);
        // The PBKDF2 key carries the KDF's algorithm name rather than AES, so its bytes are
        // rewrapped as an AES SecretKeySpec for the cipher.
        cipher.init(mode, new SecretKeySpec(derived.getEncoded(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
