/*
 * Implements Runnable with an empty run that returns immediately.
 */
package com.renrilin.service.version;

/** A platform startup job for developers' runs; it has nothing to set here. */
public class VersionArgForDevStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
