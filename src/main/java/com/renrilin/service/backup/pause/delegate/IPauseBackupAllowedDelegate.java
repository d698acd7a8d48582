package com.renrilin.service.backup.pause.delegate;

/** Says whether a backup may be paused. */
public interface IPauseBackupAllowedDelegate {
}
