/*
 * Wraps a plan's uid string as a value whose equality, hash and text are those of the string.
 */
package com.renrilin.keys;

import java.io.Serializable;
import java.util.Objects;

/**
 * The uid of a backup plan: the authority's name for what one backup set of one device sends to its
 * destinations.
 */
public final class PlanUid implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String uid;

    private PlanUid(String uid) {
        // A null uid throws NullPointerException here, so equals and hashCode never meet null.
        this.uid = Objects.requireNonNull(uid);
    }

    public static PlanUid of(String uid) {
        return new PlanUid(uid);
    }

    @Override
    public boolean equals(Object o) {
        // Comparison is exact, with case.
        return o instanceof PlanUid other && other.uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return uid;
    }
}
