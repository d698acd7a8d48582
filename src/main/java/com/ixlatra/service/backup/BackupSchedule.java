package com.ixlatra.service.backup;

/**
 * The backup controller's schedule, as the universal tier hands it out.
 */
public class BackupSchedule {
}
