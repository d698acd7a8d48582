/*
 * Declares the one write call for the agent's application-log summary.
 */
package com.ixlatra.service;

/**
 * Writes the application log: a summary of the agent's state, refreshed when it changes.
 */
public interface AppLogWriter {
    void write();
}
