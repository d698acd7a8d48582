package com.ixlatra.service.model;

/**
 * Why a restore left the queue.
 */
public enum RemoveRestoreJobReason {
    /** It finished. */
    COMPLETED,
    /** It was canceled before it finished. */
    CANCELED
}
