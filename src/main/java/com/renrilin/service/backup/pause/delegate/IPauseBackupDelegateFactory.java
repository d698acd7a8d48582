package com.renrilin.service.backup.pause.delegate;

/** Makes the delegates a backup pause goes through. */
public interface IPauseBackupDelegateFactory {
}
