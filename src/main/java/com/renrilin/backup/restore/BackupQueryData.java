/*
 * Immutable query description built through Builder: the private constructor copies every Builder
 * field, so later Builder calls do not change a query already built. Only errorCode changes after
 * construction, and a null errorCode means success, which hasError tests. Paging works by passing
 * the previous batch's last FileId together with a batch size, and a null last id marks the first
 * batch.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;

import java.util.Optional;

/**
 * A query of the file versions a source computer's archive holds at a target computer: from which file on, as
 * of which time, in batches. The search that runs it records here why it failed, if it did.
 */
public class BackupQueryData {

    /** Why a query could not be answered. */
    public enum ErrorCode {
        /** No connection to the archive at the target. */
        ARCHIVE_UNAVAILABLE
    }

    private final long sourceGuid;
    private final long targetGuid;
    private final FileId fileId;
    private final long timestamp;
    private final boolean includeDeletes;
    private final FileId lastFileId;
    private final int batchSize;
    private final BackupSetId backupSetId;
    /**
     * Null until setErrorCode is called; volatile so that a write by the search is seen by
     * whichever thread later calls hasError or getErrorCode.
     */
    private volatile ErrorCode errorCode;

    private BackupQueryData(Builder b) {
        sourceGuid = b.sourceGuid;
        targetGuid = b.targetGuid;
        fileId = b.fileId;
        timestamp = b.timestamp;
        includeDeletes = b.includeDeletes;
        lastFileId = b.lastFileId;
        batchSize = b.batchSize;
        backupSetId = b.backupSetId;
    }

    /**
     * @param fileId the file to start from; {@link FileId#NULL_ID} for the whole archive
     */
    public static Builder builder(long sourceGuid, long targetGuid, FileId fileId) {
        return new Builder(sourceGuid, targetGuid, fileId);
    }

    public Optional<BackupSetId> getBackupSetId() {
        // Empty when Builder.backupSetId was never called, because the field then stays null.
        return Optional.ofNullable(backupSetId);
    }

    public boolean hasError() {
        return errorCode != null;
    }

    /** Null when the query was answered. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // The error part appears only when an error is set, so an answered query prints without
        // it.
        return "BackupQueryData[source=" + sourceGuid + ", target=" + targetGuid + ", backupSetId=" + backupSetId
                + ", from=" + fileId + ", timestamp=" + timestamp + ", includeDeletes=" + includeDeletes
                + ", batch=" + batchSize + " after " + lastFileId
                + (errorCode == null ? "" : ", error=" + errorCode) + "]";
    }

    public static final class Builder {
        private final long sourceGuid;
        private final long targetGuid;
        private final FileId fileId;
        /**
         * Builder fields left unset keep Java defaults: timestamp 0, includeDeletes false,
         * batchSize 0, and lastFileId and backupSetId null; build checks none of them.
         */
        private long timestamp;
        private boolean includeDeletes;
        private FileId lastFileId;
        private int batchSize;
        private BackupSetId backupSetId;

        /**
         * Source, target and start file are fixed here; everything else is set through the
         * optional setters below.
         */
        private Builder(long sourceGuid, long targetGuid, FileId fileId) {
            this.sourceGuid = sourceGuid;
            this.targetGuid = targetGuid;
            this.fileId = fileId;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder includeDeletes(boolean includeDeletes) {
            this.includeDeletes = includeDeletes;
            return this;
        }

        /**
         * @param lastFileId the last file of the previous batch, or null for the first
         */
        public Builder batch(FileId lastFileId, int batchSize) {
            this.lastFileId = lastFileId;
            this.batchSize = batchSize;
            return this;
        }

        public Builder backupSetId(long backupSetId) {
            // Wraps the raw long through BackupSetId.of; a second call replaces the earlier id.
            this.backupSetId = BackupSetId.of(backupSetId);
            return this;
        }

        public BackupQueryData build() {
            // Hands the builder itself to the private constructor, which copies its values, so one
            // builder can build several independent queries.
            return new BackupQueryData(this);
        }
    }
}
