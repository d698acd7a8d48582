/*
 * Wraps Thread.sleep in an overridable instance method that returns normally when interrupted.
 */
package com.renrilin.lang;

/** Thread helpers behind an instance, so callers can be tried without waiting. */
public class ThreadUtils {
    /** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets the caller's loop see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }
}
