/*
 * Stores the compliance flag from a login answer as a boolean property in universal storage when
 * the command is run.
 */
package com.renrilin.service.compliance;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.service.RuntimeCmd;
import com.renrilin.service.storage.UniversalStorageService;

/** Records whether the authority enforces compliance on this device, as its login answered. */
public class ComplianceUpdateApiCmd implements RuntimeCmd<Void> {
    /**
     * The storage key is package-private, so anything in this package that reads the flag uses the
     * same name.
     */
    static final String ENFORCE_COMPLIANCE = "enforceCompliance";

    private final boolean enforceCompliance;

    public ComplianceUpdateApiCmd(boolean enforceCompliance) {
        this.enforceCompliance = enforceCompliance;
    }

    @Override
    public Void run(CPService app) {
        // Storage is fetched from DependencyInjectionBridge when the command runs, not injected,
        // so the bridge must already hold it by then.
        DependencyInjectionBridge.getDependency(UniversalStorageService.class).setPropertyBoolean(ENFORCE_COMPLIANCE, enforceCompliance);
        return null;
    }
}
