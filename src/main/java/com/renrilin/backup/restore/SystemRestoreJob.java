/*
 * Adds no fields or behaviour to RestoreJob, only a distinct type; its one constructor always
 * generates a new restore id.
 */
package com.renrilin.backup.restore;

/**
 * A restore the agent starts on its own, such as the migration of a device's settings, rather than one a
 * user asked for.
 */
public class SystemRestoreJob extends RestoreJob {
    private static final long serialVersionUID = 1L;

    /**
     * A restore with a new restore id.
     */
    public SystemRestoreJob(int userId, long sourceId, long targetId) {
        super(userId, sourceId, targetId);
    }
}
