package com.renrilin.crypto;

import java.security.SecureRandom;

/** Hands out random number generators for keys and tokens. */
public final class SecureRandomUtil {
    private SecureRandomUtil() { }

    /** A new, self-seeding generator from the platform's default strong source. */
    public static SecureRandom getNewInstance() {
        return new SecureRandom();
    }
}
