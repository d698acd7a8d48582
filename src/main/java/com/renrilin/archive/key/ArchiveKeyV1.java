/*
 * Holds raw key bytes and hands them out only as copies, with a SHA-256 digest serving as the
 * key's printable identity.
 */
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A V1 key: its bytes and nothing else. {@link #toString()} shows only the checksum.
 */
final class ArchiveKeyV1 implements IArchiveKey {
    private static final long serialVersionUID = 1L;

    private final byte[] key;

    /**
     * Takes the array as it is; the callers shown pass arrays nobody else keeps: a clone,
     * generator output or decrypted bytes.
     */
    ArchiveKeyV1(final byte[] key) {
        this.key = key;
    }

    @Override
    public IDigestValue getHash() {
        try {
            // Recomputed on every call, so each toString hashes the key again.
            return new Sha256DigestValue(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("No SHA-256 digest", e);
        }
    }

    @Override
    public int getLength() {
        return key.length;
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }

    @Override
    public String toString() {
        return "ArchiveKeyV1[length=" + key.length + ", hash=" + getHash() + "]";
    }
}
