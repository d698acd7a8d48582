/*
 * Implements Runnable so a startup runner can call it; run returns at once.
 */
package com.renrilin.service.upgrade;

/** A platform startup job for developers' runs; it has nothing to set up here. */
public class SetupUpgradeForDevStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
