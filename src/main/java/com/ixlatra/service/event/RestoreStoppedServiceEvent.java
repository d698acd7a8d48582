/*
 * Carries the restore job that stopped, and whether it had begun writing files, to listeners on
 * the event bus. Both values are fixed at construction; toString shows them for logging.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Posted on the event bus when a restore stops: it finished, failed or was canceled, or it never started.
 */
public class RestoreStoppedServiceEvent {
    private final RestoreJob restoreJob;
    /**
     * One event type covers every stop, so this flag is the only way a listener can tell a restore
     * that wrote files from one that never did.
     */
    private final boolean restoreStarted;

    /**
     * @param restoreStarted whether the restore had started writing files
     */
    public RestoreStoppedServiceEvent(RestoreJob restoreJob, boolean restoreStarted) {
        this.restoreJob = restoreJob;
        this.restoreStarted = restoreStarted;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    public boolean isRestoreStarted() {
        return restoreStarted;
    }

    @Override
    public String toString() {
        return "RestoreStoppedServiceEvent[" + restoreJob + ", started=" + restoreStarted + "]";
    }
}
