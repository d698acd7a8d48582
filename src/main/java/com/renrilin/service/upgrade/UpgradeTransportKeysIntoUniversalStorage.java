/*
 * Implements Runnable with an empty run, so calling it touches no keys and no storage.
 */
package com.renrilin.service.upgrade;

/** A platform startup job that moves old transport keys into the UDB; this agent keeps them there from the start. */
public class UpgradeTransportKeysIntoUniversalStorage implements Runnable {
    @Override
    public void run() {
    }
}
