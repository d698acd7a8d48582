package com.renrilin.backup.exclusions;

/** Excludes network mount points from backups. */
public interface NetworkMountPointExclusionService {
}
