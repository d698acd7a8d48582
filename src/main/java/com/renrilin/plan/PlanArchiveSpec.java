package com.renrilin.plan;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;

import java.util.List;

/**
 * A backup plan as the authority defines it: the backup set it backs up and the destinations it goes to.
 */
public record PlanArchiveSpec(PlanUid planUid, BackupSetId backupSetId, List<Long> destinationIds) {
}
