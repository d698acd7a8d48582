/*
 * A Runnable whose run body is empty, so calling it any number of times changes nothing.
 */
package com.renrilin.service.upgrade;

/** A platform startup job that cleans up after a rebranding upgrade; there is none to clean up. */
public class UpgradeRebrandingCleanupStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
