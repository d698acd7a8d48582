/*
 * Immutable, serializable rules the authority sends for signing in; the three values are fixed at
 * construction and only read afterwards.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * The authority's rules for signing in: the salt passwords are hashed with (null for none) and whether an
 * auto-registration may use a deferred password, and the shortest password a registration may choose.
 */
public class AuthorizeRules implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String salt;
    private final boolean deferredAllowed;
    private final int minPasswordLength;

    public AuthorizeRules(final String salt, final boolean deferredAllowed, final int minPasswordLength) {
        this.salt = salt;
        this.deferredAllowed = deferredAllowed;
        this.minPasswordLength = minPasswordLength;
    }

    public String getSalt() {
        return salt;
    }

    public boolean isDeferredAllowed() {
        return deferredAllowed;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    @Override
    public String toString() {
        // Shows only whether a salt exists, so the salt itself never appears in the text; a null
        // salt prints salted=false.
        return "AuthorizeRules[salted=" + (salt != null) + ", deferredAllowed=" + deferredAllowed + ", minPasswordLength=" + minPasswordLength + "]";
    }
}
