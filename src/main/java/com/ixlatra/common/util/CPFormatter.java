/*
 * Turns a byte count into text, dividing by 1024 until the value drops below 1024 or the unit
 * reaches PB.
 */
package com.ixlatra.common.util;

import java.util.Locale;

/**
 * Formats values for people to read.
 */
public final class CPFormatter {
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    private CPFormatter() { }

    /**
     * The size in the largest unit (of 1024) that keeps it at least 1, e.g. "512 B", "1.5 KB", "20.3 GB".
     */
    public static String getFileSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        // For 1536 bytes one division gives 1.5 and "1.5 KB"; sizes past 1024 PB stay in PB, so
        // the largest long gives "8192.0 PB".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]);
    }
}
