package com.renrilin.service.backup.pause;

/** Pauses backups. */
public interface IPauseBackupService {
}
