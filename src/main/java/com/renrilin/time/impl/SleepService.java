/*
 * Sleeps the calling thread with Thread.sleep, which throws InterruptedException and clears the
 * interrupt flag when interrupted.
 */
package com.renrilin.time.impl;

import com.renrilin.time.ISleepService;

public class SleepService implements ISleepService {
    @Override
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
