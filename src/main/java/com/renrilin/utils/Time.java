/*
 * Returns System.currentTimeMillis, which moves when the system clock is changed.
 */
package com.renrilin.utils;

/** The wall-clock time. */
public final class Time {
    private Time() { }

    public static long getNowInMillis() {
        return System.currentTimeMillis();
    }
}
