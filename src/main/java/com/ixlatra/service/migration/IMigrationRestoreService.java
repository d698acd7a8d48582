package com.ixlatra.service.migration;

/** Restores what a migration carried over. */
public interface IMigrationRestoreService {
}
