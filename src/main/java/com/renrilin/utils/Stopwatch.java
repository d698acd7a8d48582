/*
 * Measures elapsed time with System.nanoTime, which changes to the wall clock don't affect.
 */
package com.renrilin.utils;

/** Measures the time since it was made or last reset. */
public class Stopwatch {
    /**
     * Declared volatile so that a reset on one thread is seen by readers on another.
     */
    private volatile long start = System.nanoTime();

    public static Stopwatch createStarted() {
        return new Stopwatch();
    }

    public void reset() {
        start = System.nanoTime();
    }

    /** Milliseconds since the start. */
    public long getElapsed() {
        // Integer division truncates, so 1,999,999 ns gives 1 ms.
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Override
    public String toString() {
        return Formatter.getDurationString(getElapsed());
    }
}
