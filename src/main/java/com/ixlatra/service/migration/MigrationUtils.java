/*
 * Names the local folder where a migration restore writes USMT.mig and the ScanState log. The path
 * is built under the agent's app data folder each time it is asked for. USMTArgumentsBuilder uses
 * this folder's parent as the USMT store.
 */
package com.ixlatra.service.migration;

import com.lorbetec.service.AgentPaths;

/**
 * Where migration files live on this device.
 */
public final class MigrationUtils {
    /** The folder USMT writes its store into ({@code <store>/USMT/USMT.mig}) and reads it from. */
    static final String STORE_FOLDER = "migration";
    /** The folder below the store that holds USMT.mig and the ScanState log. */
    static final String USMT_FOLDER = "USMT";

    private MigrationUtils() { }

    /**
     * The folder a USMT restore writes into and the import reads from: {@code <app data>/migration/USMT}. Its
     * parent is the USMT store, so USMT.mig lands where LoadState looks for it.
     */
    public static String getRestorePath() {
        // For example, an app data folder D gives D/migration/USMT; D/migration then becomes the
        // store that is passed to ScanState and LoadState.
        return new AgentPaths().getAppDataDirectory().resolve(STORE_FOLDER).resolve(USMT_FOLDER).toString();
    }
}
