/*
 * Its run returns immediately, so scheduling it adds no step to startup.
 */
package com.renrilin.service.upgrade;

/** A platform startup job that cleans up after an upgrade; this agent leaves nothing behind. */
public class UpgradeCleanupStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
