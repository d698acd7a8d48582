package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;

/**
 * Makes a {@link USMT} job.
 */
public interface IUsmtFactory {
    /**
     * @param uiController where the job's progress goes, or null for the log only
     * @param usmtDir the folder holding the USMT executables
     * @param userProfileLoadStateArgs the user options, separated by spaces; a double-quoted part stays one option
     */
    USMT newUsmt(ICPNative icpNative, IWindowsFileMetadata windowsFileMetadata, UIController uiController, String usmtDir,
                 USMT.JobType jobType, USMTArgumentsBuilder argumentsBuilder, String userProfileLoadStateArgs);
}
