package com.ixlatra.common;

import com.ixlatra.service.peer.PeerController;
import com.renrilin.backup.BackupManager;

/**
 * The app as commands see it: its connection to the authority and its backup.
 */
public interface IBackupApp {
    /** The connection to the authority, or null before the peer layer is up. */
    PeerController getPeer();

    /** The backup, or null before it is made. */
    BackupManager getBackup();
}
