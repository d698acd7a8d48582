/*
 * A thread pool for legacy inbound peer messages, sized by the caller, whose idle threads above
 * the core size expire after the given number of seconds.
 */
package com.renrilin.service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The executor that handles inbound peer messages of the legacy kind; the app sizes it. */
public class LegacyMessageReceiptExecutor extends ThreadPoolExecutor {
    public LegacyMessageReceiptExecutor(int coreThreads, int maxThreads, long keepAliveSeconds, ThreadFactory threadFactory) {
        // Tasks beyond the running core threads wait in the unbounded queue. ThreadPoolExecutor
        // starts threads above coreThreads only when the queue refuses a task, and this queue does
        // not refuse one.
        super(coreThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
    }
}
