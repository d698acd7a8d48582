package com.ixlatra.service.backup.localarchive;

/** Backups to a local archive destination. */
public interface LocalArchiveDestinationService {
}
