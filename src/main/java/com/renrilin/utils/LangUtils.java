/*
 * Small static helpers for string checks and collection text that accept null.
 */
package com.renrilin.utils;

import java.util.Collection;

public final class LangUtils {
    private LangUtils() { }

    /** True for a string that holds something other than whitespace. */
    public static boolean hasValue(String s) {
        return s != null && !s.isBlank();
    }

    /** A collection as "[a, b]", or "null". */
    public static String toString(Collection<?> collection) {
        // String.valueOf gives "null" for null and otherwise the collection's own toString.
        return String.valueOf(collection);
    }
}
