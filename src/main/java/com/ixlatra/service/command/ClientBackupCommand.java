/*
 * Base of the agent's command-line commands: a command keeps the app given to init, and in execute
 * it writes its answer into the given result. getBackupEntity finds one end of a backup through
 * the app's backup manager, so a subclass should look one up only after init.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupEntity;

/**
 * A command of the agent's command line. The executor gets it from the injector, hands it the app with
 * {@link #init} and runs it with the words after the command word.
 */
public abstract class ClientBackupCommand {
    protected IBackupApp clientBackupApp;

    public void init(IBackupApp app) {
        this.clientBackupApp = app;
    }

    public abstract void execute(CommandResult result, String... args) throws Exception;

    /**
     * One end of a backup in this app: the server of the source's backup here when this computer is the
     * target, else the client backing up to the target. Null when there is none.
     */
    protected IBackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        // A command that was never given an app, or an app with no backup manager, gets null back
        // instead of an exception.
        BackupManager backup = clientBackupApp == null ? null : clientBackupApp.getBackup();
        if (backup == null) {
            return null;
        }
        // The target side is found by the pair of source and target guids; the client side is
        // found by the target guid alone.
        return target ? backup.getBackupServer(new BackupId(sourceGuid, targetGuid)) : backup.getBackupClient(targetGuid);
    }
}
