package com.renrilin.service.backup.pause.delegate;

/** The pause-allowed delegate. */
public class PauseBackupAllowedDelegate implements IPauseBackupAllowedDelegate {
}
