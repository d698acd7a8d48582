/*
 * Keeps a public key's algorithm name and encoded bytes as a serializable value. The text form is
 * the algorithm, a colon, and the first 8 bytes of the encoding's SHA-256 as 16 hex characters.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base16;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * A public key in its X.509 (SubjectPublicKeyInfo) encoding, so that it can travel in a message.
 * {@link #toString()} shows the algorithm and the start of the SHA-256 fingerprint.
 */
public class X509PublicKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private final byte[] encoded;

    public X509PublicKey(final PublicKey publicKey) {
        this.algorithm = publicKey.getAlgorithm();
        this.encoded = publicKey.getEncoded();
    }

    @Override
    public String toString() {
        try {
            final byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded);
            // copyOf(fingerprint, 8) keeps 8 of the 32 digest bytes, which is enough to tell keys
            // apart in a log.
            return algorithm + ":" + new Base16().encode(Arrays.copyOf(fingerprint, 8));
        } catch (final NoSuchAlgorithmException e) {
            // Without SHA-256 only the algorithm name is shown, so toString never throws.
            return algorithm;
        }
    }
}
