package com.renrilin.service.backup.pause.delegate;

/** The pause delegate of the first engine version. */
public class PauseBackupDelegateV1 implements IPauseBackupDelegate {
}
