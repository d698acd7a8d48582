/*
 * Checks a password against the authority's minimum length: null or blank fails, and without rules
 * any non-blank password passes.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;

/** Checks what a user chooses against the authority's rules. */
public final class CPValidation {
    private CPValidation() { }

    /** A password is valid when it is not blank and at least as long as the rules ask (any length without rules). */
    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        if (password == null || password.isBlank()) {
            return false;
        }
        // With a minimum of 8, "secret12" passes and "secret1" fails.
        return rules == null || password.length() >= rules.getMinPasswordLength();
    }
}
