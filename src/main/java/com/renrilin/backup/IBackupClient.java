/*
 * Describes one outgoing backup from this computer to a single target. It says which target that
 * is, whether the target is this computer or a local child archive, and whether the authority
 * allows it. It also gives the backup's statistics and archive type, and inherits the manifest
 * dump from IBackupEntity.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;

/**
 * The sending end of a backup from this computer to one target computer.
 */
public interface IBackupClient extends IBackupEntity {
    /** The guid of the target computer. */
    long getTargetId();

    /** True when the target is this computer itself. */
    boolean isThisComputer();

    /** True when the target is an archive this computer keeps for itself, such as a local folder. */
    boolean isChild();

    /** True when the authority allows this computer to back up to the target. */
    boolean isAuthorized();

    BackupStats getStats();

    ArchiveType getArchiveType();

    /** Writes the client's state to the log. */
    void dumpState(Logger log);
}
