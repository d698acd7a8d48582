/*
 * Holds the SHA-256 digest of a byte array and prints it as hexadecimal through Base16.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base16;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 checksum; its text form is lower-case hexadecimal.
 */
public final class SHA256Value {
    /**
     * Always 32 bytes, the SHA-256 length; no getter hands the array out.
     */
    private final byte[] digest;

    private SHA256Value(byte[] digest) {
        this.digest = digest;
    }

    public static SHA256Value generateChecksum(byte[] data) {
        try {
            return new SHA256Value(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so its absence is a broken runtime, not a
            // checked failure.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    @Override
    public String toString() {
        return new Base16().encode(digest);
    }
}
