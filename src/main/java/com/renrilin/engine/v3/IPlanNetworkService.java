package com.renrilin.engine.v3;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;

import java.util.Optional;

/**
 * The backup plans of the version 3 engine.
 */
public interface IPlanNetworkService {
    /**
     * The plan the backup set of the source computer is backed up under, or empty when none is known.
     */
    Optional<PlanUid> getPlanUidForBackupSetId(long sourceGuid, BackupSetId backupSetId);
}
