package com.renrilin.service.backup.pause.delegate;

/** Pauses a backup. */
public interface IPauseBackupDelegate {
}
