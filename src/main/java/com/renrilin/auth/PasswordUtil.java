/*
 * Builds random passwords by drawing each character independently and uniformly from a fixed
 * 76-character set.
 */
package com.renrilin.auth;

import com.renrilin.crypto.SecureRandomUtil;

import java.security.SecureRandom;

/**
 * Passwords that nobody chose.
 */
public final class PasswordUtil {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&*+-=?@^_~";
    private static final int LENGTH = 32;

    private PasswordUtil() {
    }

    /**
     * @return a new random password of 32 characters (about 200 bits)
     */
    public static String generatePassword() {
        final SecureRandom random = SecureRandomUtil.getNewInstance();
        final StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(76) is uniform without modulo bias, so each character adds log2(76), about
            // 6.25 bits, and 32 characters give the 200 bits quoted above.
            password.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return password.toString();
    }
}
