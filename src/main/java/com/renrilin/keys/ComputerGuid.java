/*
 * Wraps a computer's numeric guid as a value whose equality, hash and text are taken from the
 * number.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * The guid of a computer: this device, a backup destination or the authority.
 */
public final class ComputerGuid implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long guid;

    private ComputerGuid(long guid) {
        this.guid = guid;
    }

    public static ComputerGuid of(long guid) {
        // Every call builds a new object, even for the same number, so compare guids with equals.
        return new ComputerGuid(guid);
    }

    public long asPrimitive() {
        return guid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComputerGuid other && other.guid == guid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(guid);
    }

    @Override
    public String toString() {
        return Long.toString(guid);
    }
}
