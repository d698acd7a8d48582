/*
 * SleepService waits with Thread.sleep, and an interrupt surfaces as InterruptedException.
 */
package com.renrilin.time;

/** Waits, behind a seam. */
public interface ISleepService {
    void sleep(long millis) throws InterruptedException;
}
