/*
 * Looks up a backup set's plan through the app's backup controller, answering only for this
 * device's own guid.
 */
package com.renrilin.engine.v3.command;

import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.RuntimeCmd;

import java.util.Optional;

/**
 * The plan a backup set of a source computer is backed up under. Only this device's plans are known here
 * (the authority names them in the social network); another source's gives none.
 */
public class GetPlanUidForBackupSetIdCmd implements RuntimeCmd<Optional<PlanUid>> {
    /**
     * A computer guid, compared with the app's own guid.
     */
    private final long sourceId;
    private final BackupSetId backupSetId;

    public GetPlanUidForBackupSetIdCmd(long sourceId, BackupSetId backupSetId) {
        this.sourceId = sourceId;
        this.backupSetId = backupSetId;
    }

    @Override
    public Optional<PlanUid> run(CPService app) {
        BackupController backupController = app.getBackupController();
        // Both guards return empty rather than fail: sourceId 5 on a device whose guid is 7 gives
        // empty, and so does a missing backup controller.
        if (sourceId != app.getMyGuid() || backupController == null) {
            return Optional.empty();
        }
        return backupController.getPlanUid(backupSetId);
    }
}
