package com.renrilin.service.backup.pause.delegate;

/** The pause delegate factory for both engine versions. */
public class V1V3PauseBackupDelegateFactory implements IPauseBackupDelegateFactory {
}
