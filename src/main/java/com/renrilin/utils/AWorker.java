/*
 * Runs a subclass's doWork once on a new daemon thread that start creates. run is final, so
 * subclasses can't skip the exception handling or the finish call.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A piece of work run once on its own daemon thread: {@link #doWork()}, an exception handed to
 * {@link #handleException(Throwable)}, and {@link #finish()} always at the end.
 */
public abstract class AWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AWorker.class);

    private final String threadName;
    /**
     * Declared volatile so that a stop called on another thread is seen by the checks inside
     * doWork.
     */
    private volatile boolean stopped;

    protected AWorker(String threadName) {
        this.threadName = threadName;
    }

    public void start() {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /** Marks the work as ended; doWork checks it and returns. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public final void run() {
        try {
            doWork();
        } catch (Throwable t) {
            // The default handleException logs the exception and returns false, so the thread ends
            // quietly. Returning true rethrows it, wrapping checked exceptions and Errors in a
            // RuntimeException.
            if (handleException(t)) {
                throw t instanceof RuntimeException re ? re : new RuntimeException(t);
            }
        } finally {
            // stopped is set before finish runs, so finish and other threads see the worker as
            // stopped even when it ended on its own.
            stopped = true;
            finish();
        }
    }

    protected abstract void doWork() throws Exception;

    /** Deals with an exception from doWork; true lets it go on to the thread's uncaught-exception handler. */
    protected boolean handleException(Throwable t) {
        log.warn("Worker {} failed", threadName, t);
        return false;
    }

    protected void finish() {
    }
}
