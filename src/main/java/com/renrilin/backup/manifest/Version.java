/*
 * Immutable, serializable value that holds one backup's timestamp and the source file's
 * last-modified time, length and checksum; FileVersion pairs it with the file it describes.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * One backed-up version of a file: when it was backed up, and the last-modified time, length and checksum it
 * had on the source computer then.
 */
public class Version implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long timestamp;
    /**
     * Zero marks an unknown time, so code comparing times has to treat 0 as absent, not as the
     * epoch.
     */
    private final long sourceLastModified;
    private final long sourceLength;
    /**
     * Kept exactly as the text the constructor receives; nothing here checks or normalises it.
     */
    private final String sourceChecksum;

    /**
     * @param timestamp when the version was backed up, in ms
     * @param sourceLastModified the file's last-modified time on the source, in ms; 0 when unknown
     * @param sourceChecksum the file's content checksum, as hex
     */
    public Version(long timestamp, long sourceLastModified, long sourceLength, String sourceChecksum) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public String getSourceChecksum() {
        return sourceChecksum;
    }

    @Override
    public String toString() {
        // Log text listing all four fields.
        return "Version[timestamp=" + timestamp + ", lastModified=" + sourceLastModified + ", length=" + sourceLength
                + ", checksum=" + sourceChecksum + "]";
    }
}
