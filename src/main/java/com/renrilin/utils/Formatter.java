/*
 * Turns durations given in milliseconds into short text for log lines.
 */
package com.renrilin.utils;

/** Text forms of values for log lines. */
public final class Formatter {
    private Formatter() { }

    /** A duration in milliseconds as e.g. "1h 2m 3s", "2.5s" or "120ms". */
    public static String getDurationString(long millis) {
        if (millis < 1000) {
            return millis + "ms";
        }
        if (millis < 60_000) {
            // For example, 2500 gives "2.5s", using the default locale's decimal mark.
            return String.format("%.1fs", millis / 1000.0);
        }
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        // For example, 3723000 gives "1h 2m 3s", and 90000 gives "1m 30s", with the hours left out
        // when they are zero.
        return (hours > 0 ? hours + "h " : "") + minutes + "m " + seconds % 60 + "s";
    }
}
