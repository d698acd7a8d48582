/*
 * Wraps a digest and renders it as Base16 text, so toString shows the checksum; 32 digest bytes
 * give 64 characters.
 */
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;
import com.renrilin.utils.Base16;

/**
 * The SHA-256 checksum of a key.
 */
final class Sha256DigestValue implements IDigestValue {
    private static final long serialVersionUID = 1L;

    private final byte[] digest;

    Sha256DigestValue(final byte[] digest) {
        this.digest = digest;
    }

    @Override
    public String getEncoded() {
        return new Base16().encode(digest);
    }

    @Override
    public String toString() {
        return getEncoded();
    }
}
