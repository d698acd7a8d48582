/*
 * Maps the numeric strategy id a client sends onto an order constant. fromId falls back to archive
 * order, so a missing or unrecognised id never fails.
 */
package com.renrilin.backup.restore;

/**
 * The order in which a restore writes its files. The requesting client names it by id in its messaging
 * setting {@link #REMOTE_RESTORE_STRATEGY}.
 */
public enum FileRestoreOrderStrategy {
    /** In the order the archive holds them. */
    ARCHIVE_ORDER(0),
    /** Small files first, so that most files are back soon. */
    SMALLEST_FIRST(1);

    /** The messaging setting that holds the requesting client's strategy id. */
    public static final String REMOTE_RESTORE_STRATEGY = "remoteRestoreStrategy";

    private final int id;

    FileRestoreOrderStrategy(int id) {
        this.id = id;
    }

    /**
     * The strategy with the id; {@link #ARCHIVE_ORDER} for none or an unknown one.
     */
    public static FileRestoreOrderStrategy fromId(Integer id) {
        if (id != null) {
            for (FileRestoreOrderStrategy s : values()) {
                // The == compares an int with the Integer, which is unboxed; the null check above
                // keeps that from throwing. For example, fromId(1) gives SMALLEST_FIRST, while
                // fromId(7) or fromId(null) gives ARCHIVE_ORDER.
                if (s.id == id) {
                    return s;
                }
            }
        }
        return ARCHIVE_ORDER;
    }
}
