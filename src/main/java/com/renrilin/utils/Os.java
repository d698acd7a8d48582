/*
 * Sorts an os.name value into four families by its lower-case prefix.
 */
package com.renrilin.utils;

import java.util.Locale;

public enum Os {
    Windows, Macintosh, Linux, Other;

    /** The OS of an {@code os.name} value. */
    public static Os fromName(String osName) {
        // Locale.ROOT keeps the lower-casing the same under any default locale. Null is mapped to
        // Other, as are names such as "SunOS".
        String name = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Windows;
        } else if (name.startsWith("mac")) {
            return Macintosh;
        } else if (name.startsWith("linux")) {
            return Linux;
        }
        return Other;
    }
}
