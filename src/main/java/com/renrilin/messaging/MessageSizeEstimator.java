/*
 * Static estimates of serialized sizes used for size accounting: a null costs 1 byte, and a boxed
 * value costs 4 header bytes plus its payload.
 */
package com.renrilin.messaging;

/**
 * About how many bytes values take in a serialized message.
 */
public final class MessageSizeEstimator {
    /** A reference to a value that is absent. */
    private static final int NULL_SIZE = 1;
    /** The header a boxed value carries. */
    private static final int BOXED_HEADER = 4;

    private MessageSizeEstimator() { }

    public static int sizeOf(Long value) {
        // A Long counts 4 + 8 = 12 bytes, and a null counts 1.
        return value == null ? NULL_SIZE : BOXED_HEADER + Long.BYTES;
    }

    public static int sizeOf(Boolean value) {
        // A Boolean counts 4 + 1 = 5 bytes.
        return value == null ? NULL_SIZE : BOXED_HEADER + 1;
    }
}
