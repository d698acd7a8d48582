/*
 * An immutable value that SocialNetworkModel.getTargetComputerUsages builds per target computer:
 * source and target guids, archive size and the plans matched to the target. The plan list is
 * copied when the value is made, and the archive type is derived from whether that list is empty.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;

import java.util.List;
import java.util.Optional;

/**
 * A source computer's archive at a target computer, as the social network tells it: its size, its kind and
 * the plans backed up into it.
 */
public class TargetComputerUsage {
    private final long sourceGuid;
    private final long targetGuid;
    private final long archiveBytes;
    private final List<Plan> plans;

    /** A plan backed up into the archive, and the backup set it is the plan of, when known. */
    public static class Plan {
        private final PlanUid planUid;
        private final BackupSetId backupSetId;

        public Plan(PlanUid planUid, BackupSetId backupSetId) {
            this.planUid = planUid;
            this.backupSetId = backupSetId;
        }

        public Optional<BackupSetId> getBackupSetId() {
            return Optional.ofNullable(backupSetId);
        }

        @Override
        public String toString() {
            // A plan without a backup set prints as "uid=null".
            return planUid + "=" + backupSetId;
        }
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid, long archiveBytes, List<Plan> plans) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.archiveBytes = archiveBytes;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or
        // a null element, so later changes to the caller's list don't show here.
        this.plans = List.copyOf(plans);
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    /** An archive that plans are backed up into is a version 3 archive; one without plans is a version 1 archive. */
    public ArchiveType getArchiveType() {
        // Example: a target that no plan names as a destination has no plans and so is ARCHIVE_V1.
        return plans.isEmpty() ? ArchiveType.ARCHIVE_V1 : ArchiveType.ARCHIVE_V3;
    }

    public List<Plan> getPlans() {
        return plans;
    }

    @Override
    public String toString() {
        return "TargetComputerUsage[" + sourceGuid + " -> " + targetGuid + ", " + archiveBytes + " bytes, plans=" + plans + "]";
    }
}
