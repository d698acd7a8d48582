package com.renrilin.backup;

/**
 * A backup: the archive of one source computer at one target computer.
 */
public record BackupId(long sourceGuid, long targetGuid) {
}
