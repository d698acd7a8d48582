/*
 * Answers every file-version search immediately with an archive-unavailable error, without reading
 * any archive, so a search never blocks and never returns versions. The result pairs the caller's
 * own query object, changed in place by setting its error code, with a null version set. The
 * service has no start or stop work of its own, so its Guava lifecycle only moves its state.
 */
package com.renrilin.service.app;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * Searches a backup archive at a target computer for the versions of the files whose path matches a pattern.
 * The archive is read over the backup connection to the target; this agent keeps none, so every search
 * answers with {@link BackupQueryData.ErrorCode#ARCHIVE_UNAVAILABLE}.
 */
public class SearchFileVersionsService extends AbstractIdleService implements IAuthorizedService {
    /**
     * Every line from this logger carries the SEARCH:: prefix, which tells search output apart in
     * the shared log.
     */
    private static final Logger log = LoggerFactory.getLogger(SearchFileVersionsService.class, "SEARCH:: ");

    /** What a search found: the query, with its error if it failed, and the versions, or null. */
    public static class SearchResult {
        /**
         * This is the same query object the caller passed in, with its error code set, not a copy.
         */
        private final BackupQueryData backupQueryData;
        /**
         * This is null for every search this service answers.
         */
        private final FileVersionSet fileVersionSet;

        public SearchResult(BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
            this.backupQueryData = backupQueryData;
            this.fileVersionSet = fileVersionSet;
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public FileVersionSet getFileVersionSet() {
            return fileVersionSet;
        }
    }

    /**
     * Runs the query and waits for its answer.
     *
     * @param pathRegex the pattern the file paths must match
     * @param compareFileNameOnly whether the pattern is matched against the file name instead of the whole path
     * @param dataKey the key the archive is read with
     */
    public SearchResult syncSearchFileVersions(BackupQueryData query, String pathRegex, boolean compareFileNameOnly,
                                               IArchiveKey dataKey) {
        // The query, pattern and file-name flag are logged at info level, so it is clear which
        // search got no archive.
        log.info("No archive connection to search {} for {} (fileNameOnly={})", query, pathRegex, compareFileNameOnly);
        // The caller's query object is itself marked, so the caller sees the error code through
        // its own reference as well as through the result.
        query.setErrorCode(BackupQueryData.ErrorCode.ARCHIVE_UNAVAILABLE);
        // A caller reading getFileVersionSet on this result gets null and should look at the
        // query's error code instead.
        return new SearchResult(query, null);
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
