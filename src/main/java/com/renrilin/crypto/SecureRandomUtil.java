/*
 * Hands out secure random values, either from one generator shared by every caller or from a new
 * one made per call.
 */
package com.renrilin.crypto;

import java.security.SecureRandom;

/**
 * Cryptographically strong random numbers from the JVM's preferred provider.
 */
public final class SecureRandomUtil {
    /**
     * SecureRandom is thread-safe, so all callers of nextInt share this instance.
     */
    private static final SecureRandom shared = new SecureRandom();

    private SecureRandomUtil() {
    }

    /**
     * @return a new generator of its own, seeded by the provider
     */
    public static SecureRandom getNewInstance() {
        return new SecureRandom();
    }

    /**
     * @return a uniformly distributed value from 0 (inclusive) to bound (exclusive)
     */
    public static int nextInt(final int bound) {
        // A zero or negative bound throws IllegalArgumentException.
        return shared.nextInt(bound);
    }
}
