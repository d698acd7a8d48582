/*
 * Reads the stored counter, adds one, stores the sum back and returns it, so a device with no
 * stored value gets 1. The storage service is looked up from the dependency bridge on every run.
 */
package com.renrilin.login;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.service.RuntimeCmd;
import com.renrilin.service.storage.UniversalStorageService;

/**
 * Counts the logins this device has built, kept in the UDB; the authority compares the counts it sees for a
 * guid to find two devices sharing it.
 */
public class DuplicateGuidCounterIncrementAndGetCmd implements RuntimeCmd<Long> {
    static final String COUNTER = "duplicateGuidDetectionCounter";

    @Override
    public Long run(CPService app) {
        UniversalStorageService storage = DependencyInjectionBridge.getDependency(UniversalStorageService.class);
        // Holding the class lock makes read, add and write one step within this JVM, so two
        // concurrent runs cannot both read 4 and both return 5.
        synchronized (DuplicateGuidCounterIncrementAndGetCmd.class) {
            long next = storage.getPropertyLong(COUNTER).orElse(0L) + 1;
            storage.setPropertyLong(COUNTER, next);
            return next;
        }
    }
}
