/*
 * Two values with no fields or behaviour; callers compare the constants directly.
 */
package com.renrilin.backup.identity;

/**
 * The archive format, and so the backup engine, of a backup.
 */
public enum ArchiveType {
    ARCHIVE_V1,
    ARCHIVE_V3
}
