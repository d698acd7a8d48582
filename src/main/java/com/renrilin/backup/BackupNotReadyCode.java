/*
 * Lists why backup cannot run. The manager reports one of these, or null when backup is ready.
 */
package com.renrilin.backup;

/**
 * Why backup is not running.
 */
public enum BackupNotReadyCode {
    /** The device is not authorized yet, so the backup has no identity. */
    NOT_SET_UP,
    NOT_STARTED,
    /** No data key to encrypt archives with. */
    NO_DATA_KEY
}
