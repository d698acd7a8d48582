/*
 * Holds one ThreadDumpLogger, created with the instance, and hands out that same one on every
 * call.
 */
package com.renrilin.logging;

/**
 * The loggers for special output.
 */
public class CustomLogger {
    private final ThreadDumpLogger threadDumpLogger = new ThreadDumpLogger();

    public ThreadDumpLogger getThreadDumpLogger() {
        return threadDumpLogger;
    }
}
