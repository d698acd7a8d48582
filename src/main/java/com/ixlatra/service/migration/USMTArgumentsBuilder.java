/*
 * Builds the argument list of a ScanState or LoadState run. The executable is resolved against the
 * configured USMT folder, and the store is the parent of the migration restore folder. The
 * standard migration rule files, the log path and any user options come after it. The user options
 * go through split, a small quote-aware tokenizer, so a profile name with spaces stays one
 * argument.
 */
package com.ixlatra.service.migration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the command line of a USMT job: the executable in the USMT folder, the store (the parent of the
 * migration restore folder, so USMT.mig sits in {@code <store>/USMT}), the migration rules and the log, then
 * the user options. The ScanState log goes next to USMT.mig, which is where the import reads it.
 */
public class USMTArgumentsBuilder {

    /**
     * @param userArgs options separated by spaces; a double-quoted part (e.g. {@code "/ui:CORP\Jo Smith"}) stays
     *                 one option, without its quotes; null or blank for none
     */
    public List<String> build(USMT.JobType jobType, String userArgs) {
        // The property is read on every call, so changing it affects only command lines built
        // afterwards.
        final Path usmtDir = MigrationService.Properties.USMT_PATH.getValue();
        final Path restoreDir = Path.of(MigrationUtils.getRestorePath());
        final List<String> args = new ArrayList<>();
        // With no USMT folder set, the executable is given by name only instead of by a full path.
        args.add(usmtDir == null ? jobType.getExeName() : usmtDir.resolve(jobType.getExeName()).toString());
        // The restore path always has at least the migration and USMT folders, so the parent
        // exists. For example, with app data D the store argument is D/migration.
        args.add(restoreDir.getParent().toString());
        args.add("/i:MigApp.xml");
        args.add("/i:MigDocs.xml");
        // Only a Backup job gets /o, which lets ScanState overwrite a store that already exists. A
        // restore job only reads the store.
        if (jobType == USMT.JobType.Backup) {
            args.add("/o");
        }
        args.add("/c");
        // For example, with app data D the log goes to D/migration/USMT/<job's log name>, beside
        // USMT.mig, which is where getScanStateLogRestorePath looks for it.
        args.add("/l:" + restoreDir.resolve(jobType.getLogFileName()));
        // User options go last, so they come after the built-in options on the command line.
        args.addAll(split(userArgs));
        return args;
    }

    /**
     * Splits the options on whitespace outside double quotes and drops the quote characters. For
     * example, /ue:*\* "/ui:CORP\Jo Smith" gives [/ue:*\*, /ui:CORP\Jo Smith]. Runs of whitespace
     * count as one separator. A quote that is never closed keeps everything up to the end in one
     * part. Null or blank input gives an empty list.
     */
    static List<String> split(String userArgs) {
        final List<String> parts = new ArrayList<>();
        if (userArgs == null) {
            return parts;
        }
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        // The flag marks that a part has started even if it is still empty. Without it, "" would
        // be lost: a "" b gives [a, , b].
        boolean any = false;
        for (char c : userArgs.toCharArray()) {
            // A quote inside a word only switches the mode, so x"y z" joins into the one part xy
            // z.
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                // Whitespace that follows whitespace or starts the input finds no part open and
                // adds nothing.
                if (any) {
                    parts.add(current.toString());
                    current.setLength(0);
                    any = false;
                }
            } else {
                current.append(c);
                any = true;
            }
        }
        // The last part has no whitespace after it to end it, so it is added here.
        if (any) {
            parts.add(current.toString());
        }
        return parts;
    }
}
