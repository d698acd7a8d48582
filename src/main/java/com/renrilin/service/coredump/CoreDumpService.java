/*
 * A universal-tier service whose start and stop steps do nothing, so it only moves through its
 * Guava lifecycle states.
 */
package com.renrilin.service.coredump;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The universal tier's core dump service; the agent writes no core dumps of its own. */
public class CoreDumpService extends AbstractIdleService implements IUniversalService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
