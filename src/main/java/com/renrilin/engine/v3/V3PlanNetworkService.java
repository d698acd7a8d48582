/*
 * Answers plan lookups by handing a command to the client runtime, which runs it against the app.
 * The Guava service life cycle adds no work of its own.
 */
package com.renrilin.engine.v3;

import com.renrilin.engine.v3.command.GetPlanUidForBackupSetIdCmd;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IClientRuntimeService;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * The plans as the app's backup knows them from the authority.
 */
public class V3PlanNetworkService extends AbstractIdleService implements IPlanNetworkService, IAuthorizedService {
    /**
     * Injected; every lookup goes through its run, which returns the command's result.
     */
    private final IClientRuntimeService runtime;

    @Inject
    public V3PlanNetworkService(IClientRuntimeService runtime) {
        this.runtime = runtime;
    }

    @Override
    public Optional<PlanUid> getPlanUidForBackupSetId(long sourceGuid, BackupSetId backupSetId) {
        // Empty when the source is not this device or no backup controller exists, as
        // GetPlanUidForBackupSetIdCmd decides.
        return runtime.run(new GetPlanUidForBackupSetIdCmd(sourceGuid, backupSetId));
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
