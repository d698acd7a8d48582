/*
 * Immutable set of licensed feature names handed out at login, printed as License[...].
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Set;

/**
 * The licence the authority grants a computer at login: the names of the licensed features it allows.
 */
public class License implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> features;

    public License(final Set<String> features) {
        // Set.copyOf takes an unmodifiable copy, so later changes to the caller's set do not show
        // here; a null set or a null element throws NullPointerException.
        this.features = Set.copyOf(features);
    }

    public Set<String> getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        return "License" + features;
    }
}
