/*
 * A Guava idle service whose startUp and shutDown do no work, so starting or stopping it with the
 * authorized tier changes nothing.
 */
package com.renrilin.service.maxheapmemory;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's service about the JVM's maximum heap. */
public class MaxHeapMemoryService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
