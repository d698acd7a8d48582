package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.settings.ISettingsManager;

/**
 * The agent app: it builds the service tiers, starts them, and is what the rest of the agent reaches as "app".
 */
public class CPService {

    // ---- UI: one HTTP token authorizer, reached both directly and through the UI controller ----

    private final HttpTokenAuthorizer httpTokenAuthorizer = new HttpTokenAuthorizer(this);
    private final UIController ui = new UIController(httpTokenAuthorizer);

    public UIController getUI() {
        return ui;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return httpTokenAuthorizer;
    }

    // ---- end of UI ----

    // ---- backup ----

    private final IClientRuntimeService runtime = new ClientRuntimeService(this);
    private volatile BackupController backupController;
    private volatile ISettingsManager settingsManager;
    private volatile long myGuid;

    /** Runs commands against this app. */
    public IClientRuntimeService getRuntime() {
        return runtime;
    }

    /** The backup of this device (the BackupManager), or null before it is made. */
    public BackupController getBackupController() {
        return backupController;
    }

    public void setBackupController(final BackupController backupController) {
        this.backupController = backupController;
    }

    public ISettingsManager getSettingsManager() {
        return settingsManager;
    }

    public void setSettingsManager(final ISettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /** This computer's guid. */
    public long getMyGuid() {
        return myGuid;
    }

    public void setMyGuid(final long myGuid) {
        this.myGuid = myGuid;
    }

    /** The computer with the guid in the model's social network, or null. */
    public Computer getComputer(final Long guid) {
        return guid == null ? null : DependencyInjectionBridge.getDependency(IServiceModel.class).getSocialNetworkModel().getComputer(guid);
    }

    // ---- end of backup ----
}
