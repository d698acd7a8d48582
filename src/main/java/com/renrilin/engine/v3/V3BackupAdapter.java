package com.renrilin.engine.v3;

/** The v3 engine's backup layer adapter; the authorized tier makes it eagerly. */
public class V3BackupAdapter implements IBackupLayerAdapter {
}
