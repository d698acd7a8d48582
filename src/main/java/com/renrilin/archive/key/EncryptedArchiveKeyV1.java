/*
 * Value object that carries everything decryption needs besides the password. Its fields are
 * visible within the package so PasswordArchiveKeyEncryptorV1 can read them directly.
 */
package com.renrilin.archive.key;

/**
 * A key encrypted by {@link PasswordArchiveKeyEncryptorV1}: the PBKDF2 salt and iteration count, the GCM nonce,
 * and the ciphertext with its tag.
 */
final class EncryptedArchiveKeyV1 implements IEncryptedArchiveKey {
    private static final long serialVersionUID = 1L;

    final byte[] salt;
    /**
     * Stored with each key, so decryption uses the count the key was encrypted with, even if
     * ITERATIONS changes.
     */
    final int iterations;
    final byte[] iv;
    final byte[] ciphertext;

    EncryptedArchiveKeyV1(final byte[] salt, final int iterations, final byte[] iv, final byte[] ciphertext) {
        this.salt = salt;
        this.iterations = iterations;
        this.iv = iv;
        this.ciphertext = ciphertext;
    }

    @Override
    public String toString() {
        return "EncryptedArchiveKeyV1[PBKDF2WithHmacSHA256/" + iterations + ", AES/GCM, " + ciphertext.length + " bytes]";
    }
}
