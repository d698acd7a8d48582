/*
 * Carries the restore job that began writing files, so listeners on the event bus can react to it.
 * The job is fixed at construction, and toString shows it for logging.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Posted on the event bus when a restore starts writing files.
 */
public class RestoreStartedServiceEvent {
    private final RestoreJob restoreJob;

    public RestoreStartedServiceEvent(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public String toString() {
        return "RestoreStartedServiceEvent[" + restoreJob + "]";
    }
}
