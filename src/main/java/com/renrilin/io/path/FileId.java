/*
 * Holds an archive's 16-byte file id as a value: equality and hash follow the bytes, and toString
 * gives them as 32 lower-case hex digits.
 */
package com.renrilin.io.path;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The 16-byte id an archive gives a file. {@link #NULL_ID} (all zeros) names no file; a query starts from it.
 */
public final class FileId implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int LENGTH = 16;

    public static final FileId NULL_ID = new FileId(new byte[LENGTH]);

    private final byte[] id;

    public FileId(byte[] id) {
        // Any other length throws, so every instance holds exactly LENGTH bytes.
        if (id.length != LENGTH) {
            throw new IllegalArgumentException("A file id has " + LENGTH + " bytes, not " + id.length);
        }
        // The copy keeps later changes to the caller's array from altering this id or its hash.
        this.id = id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileId other && Arrays.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(id);
    }
}
