/*
 * Computes an unsalted or salted SHA-256 hash of a string and returns it Base64-encoded; the
 * single constant C42 carries the method.
 */
package com.renrilin.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * One-way hashes of text, such as the password hash a login sends to the authority instead of the password.
 */
public enum StringHasher {
    /**
     * Base64 of SHA-256 over the UTF-8 bytes of the salt (when there is one) followed by those of the text.
     */
    C42;

    public String hash(final String text) {
        // Same as passing a null salt, so only the text's bytes are digested.
        return hash(text, null);
    }

    /**
     * @param salt the authority's salt, or null for none
     */
    public String hash(final String text, final String salt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt's bytes go in first, so hash("pw", "s") digests the bytes of "spw"; a null
            // salt skips the step, and an empty salt adds nothing.
            if (salt != null) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("No SHA-256 digest", e);
        }
    }
}
