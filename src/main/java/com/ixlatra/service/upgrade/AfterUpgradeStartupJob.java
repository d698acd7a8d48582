/*
 * The empty run returns at once, so the job ends without touching any state.
 */
package com.ixlatra.service.upgrade;

/** A platform startup job run after an upgrade; this agent has nothing to carry over. */
public class AfterUpgradeStartupJob implements Runnable {
    @Override
    public void run() {
    }
}
