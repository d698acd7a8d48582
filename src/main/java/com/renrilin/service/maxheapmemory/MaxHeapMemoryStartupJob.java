/*
 * A startup job Runnable whose run method does nothing when called.
 */
package com.renrilin.service.maxheapmemory;

/** A platform startup job about the JVM's maximum heap; the start command sets it. */
public class MaxHeapMemoryStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
