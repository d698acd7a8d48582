package com.renrilin.backup;

import com.renrilin.logging.Logger;

import java.util.List;

/**
 * The backup of this device as the rest of the agent sees it.
 */
public interface BackupManager {
    /** True when backup can run: set up, started and with a data key. */
    boolean isBackupEnabled();

    /** Why backup cannot run, or null when it can. */
    BackupNotReadyCode getBackupNotReadyCode();

    /** The clients of this computer's backups, one per target. */
    List<IBackupClient> getBackupClients();

    /** The client backing up to the target, or null. */
    IBackupClient getBackupClient(long targetId);

    /** The server holding the backup on this computer, or null. */
    IBackupServer getBackupServer(BackupId backupId);

    /** Writes the backup's state to the log (for a dump). */
    void log(Logger log);
}
