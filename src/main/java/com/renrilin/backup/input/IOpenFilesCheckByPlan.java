/*
 * Single-method callback that IShadowFileProvider's plan overload takes to decide eligibility for
 * each plan.
 */
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;

/**
 * Whether a plan backs up open files.
 */
public interface IOpenFilesCheckByPlan {
    boolean getBackupOpenFilesForPlanUid(PlanUid planUid);
}
