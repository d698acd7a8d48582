/*
 * Gets every backup event through this one callback, so a listener tells event kinds apart itself.
 */
package com.renrilin.backup.event;

/**
 * Told of every backup event.
 */
public interface IBackupListener {
    void handleEvent(IBackupEvent event);
}
