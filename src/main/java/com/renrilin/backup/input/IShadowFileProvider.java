/*
 * Two overloads look up a shadow copy of a file, one keyed by plan and one by backup set, and each
 * consults the matching eligibility callback; an empty Optional means no shadow copy is returned.
 */
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;

import java.io.File;
import java.util.Optional;

/**
 * Gives the backup a shadow copy of a file that may be locked, where the OS has them.
 */
public interface IShadowFileProvider {

    /**
     * @param planUid the plan backing the file up, or null to skip the plan's open-files setting
     */
    Optional<VolumeShadowFile> getVolumeShadowFile(File realFile, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck);

    /**
     * Same lookup keyed by backup set id, checked through the backup-set callback instead of the
     * plan one.
     */
    Optional<VolumeShadowFile> getVolumeShadowFile(File realFile, Long backupSetId, IOpenFilesCheckByBackupSet eligibilityCheck);

    /** Whether shadow copies can be made, as last checked. */
    boolean getCachedIsVssAvailable();
}
