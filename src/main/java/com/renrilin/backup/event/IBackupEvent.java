package com.renrilin.backup.event;

/**
 * Something that happened in the backup, sent to every backup listener.
 */
public interface IBackupEvent {
}
