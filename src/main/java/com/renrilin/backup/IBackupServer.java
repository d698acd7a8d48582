package com.renrilin.backup;

/**
 * The receiving end of a backup of another computer to this one.
 */
public interface IBackupServer extends IBackupEntity {
}
