/*
 * Wraps a backup set's numeric id as a comparable value; equality, hash and order follow the
 * number, and toString prints it.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * The id of a backup set, as the config and the authority number them.
 */
public final class BackupSetId implements Serializable, Comparable<BackupSetId> {
    private static final long serialVersionUID = 1L;

    /** The set every device has, the first one in the default config. */
    public static final BackupSetId DEFAULT_ID = new BackupSetId(1L);

    private final long id;

    private BackupSetId(long id) {
        this.id = id;
    }

    public static BackupSetId of(long id) {
        // Id 1 always returns the shared DEFAULT_ID, and any other value gets a new object, so
        // compare ids with equals, not ==.
        return id == DEFAULT_ID.id ? DEFAULT_ID : new BackupSetId(id);
    }

    public long asPrimitive() {
        return id;
    }

    @Override
    public int compareTo(BackupSetId o) {
        return Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupSetId other && other.id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
