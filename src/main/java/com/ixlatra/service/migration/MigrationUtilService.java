/*
 * Helpers for restoring a USMT migration from a backup. They give the local restore folder from
 * MigrationUtils and the archive pattern that finds a backed-up USMT.mig. They also give the
 * restore selection of the ScanState log beside that file, and the LoadState options for moving
 * one profile onto the current user. updateLastModified fills in missing modification times on
 * file versions before a restore.
 */
package com.ixlatra.service.migration;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;

/**
 * The migration files of USMT: where they are restored to, how they are found in an archive, and the options
 * that import a profile.
 */
public class MigrationUtilService {
    /** The file names of the USMT store as its archive holds it; the log sits beside USMT.mig. */
    private static final String USMT_FILE_REGEX = "(?i)^.*/USMT/USMT\\.mig$";
    /**
     * The log is looked up next to USMT.mig, in the same folder where USMTArgumentsBuilder tells
     * ScanState to write it.
     */
    private static final String SCAN_STATE_LOG = "ScanState.log";

    /** The folder a USMT restore writes into, the same one {@link MigrationUtils#getRestorePath()} names. */
    public String getRestorePath() {
        return MigrationUtils.getRestorePath();
    }

    /** The pattern of the path of a backed-up USMT.mig, as an archive search takes it. */
    public String getMigrationFileSearchRegexFor5UI() {
        // The (?i) flag makes the match case-insensitive, so for example
        // ".../migration/usmt/usmt.MIG" matches as well as ".../USMT/USMT.mig". Any folders may
        // come before the last USMT folder.
        return USMT_FILE_REGEX;
    }

    /**
     * The restore selection of the ScanState log written beside the USMT.mig at this path; the import reads the
     * profile names from it.
     */
    public RestorePath getScanStateLogRestorePath(Path usmtFile) {
        // A path with no parent gives the bare log name, a path relative to the archive root.
        Path folder = usmtFile.getParent();
        // For example, ".../migration/USMT/USMT.mig" selects ".../migration/USMT/ScanState.log".
        return new RestorePath(folder == null ? SCAN_STATE_LOG : folder.getSafePath() + "/" + SCAN_STATE_LOG, false);
    }

    /**
     * The LoadState options that import only the backed-up profile into the current user: every other user
     * excluded, the profile included and moved onto the user. A part with spaces is quoted.
     */
    public String createUserNameLoadStateArgsString(String matchedProfile, String currentUser) {
        // For example, "CORP\Jo Smith" moved onto "CORP\jo" gives: /ue:*\* "/ui:CORP\Jo Smith"
        // "/mu:CORP\Jo Smith:CORP\jo". USMTArgumentsBuilder.split later turns each quoted part
        // back into one option without its quotes.
        return "/ue:*\\* " + quoted("/ui:" + matchedProfile) + " " + quoted("/mu:" + matchedProfile + ":" + currentUser);
    }

    private static String quoted(String option) {
        // Only options that contain whitespace are quoted, because an option without whitespace
        // already splits into a single option.
        return option.chars().anyMatch(Character::isWhitespace) ? "\"" + option + "\"" : option;
    }

    /**
     * The versions with their last-modified time known: a version whose source did not report one takes the
     * time it was backed up.
     */
    public FileVersionSet updateLastModified(FileVersionSet fileVersionSet) {
        // The result is a new set. The given set is only read and is never changed.
        FileVersionSet updated = new FileVersionSet();
        for (FileVersion fileVersion : fileVersionSet.getFileVersions()) {
            Version version = fileVersion.getVersion();
            // A time of zero or less counts as unknown. A version with a known time is added as
            // the same object.
            if (version.getSourceLastModified() > 0) {
                updated.add(fileVersion);
            } else {
                // The backup timestamp fills both the time slot and the last-modified slot of the
                // new Version. The file id, backup file, length and checksum are carried over
                // unchanged.
                updated.add(new FileVersion(fileVersion.getFileId(), fileVersion.getBackupFile(),
                        new Version(version.getTimestamp(), version.getTimestamp(), version.getSourceLength(),
                                version.getSourceChecksum())));
            }
        }
        return updated;
    }
}
