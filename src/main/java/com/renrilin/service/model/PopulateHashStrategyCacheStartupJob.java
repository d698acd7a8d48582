/*
 * A startup job Runnable whose run method returns at once, doing nothing.
 */
package com.renrilin.service.model;

/** A platform startup job; the agent keeps no hash strategy cache to fill. */
public class PopulateHashStrategyCacheStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
