/*
 * Reads the migration scan log to list the user accounts that had profiles, and collapses a
 * directory tree so that all of its files sit directly in one folder. The public methods both work
 * on the restore path from MigrationUtils, and the protected overloads take explicit paths. A
 * missing log or an unreadable one raises CommandException, while failures during the move raise
 * IOException.
 */
package com.ixlatra.service.migration;

import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USMTFileManipulationTools {
    protected FileUtilityService fileUtilityService = new FileUtilityService();
    private static final Logger log = LoggerFactory.getLogger(USMTFileManipulationTools.class, "USMT:: ");

    public List<String> getUserProfileNames(){
        return getUserProfileNames(MigrationUtils.getRestorePath() + "/ScanState.log");
    }

    /**
     * Captures one block of the log, starting at a timestamped Info line ending in "System
     * information:" and stopping before the next line that starts with a timestamp. It then
     * extracts names from the lines of that block that contain "has profile: Yes".
     */
    protected List<String> getUserProfileNames(String logFilePath) {
        final File scanStateLog = fileUtilityService.newFile(logFilePath);
        if(!scanStateLog.exists()) {
            throw new CommandException("Unable to get windows profile user names. No ScanState.log file was found in location: {}", scanStateLog.getAbsolutePath());
        }

        List<String> systemInfoBlockLines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(scanStateLog))) {
            boolean captureLine = false;
            // The timestamp is yyyy-MM-dd HH:mm:ss followed by a comma; the stop pattern uses the
            // same prefix, so a header line would match both.
            Pattern isSystemInformationLine = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}, Info.* System information:$");
            Pattern isALineThatStartsWithTimestamp = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2},");
            Matcher lineCaptureStartMatcher = isSystemInformationLine.matcher("");
            Matcher lineCaptureStopMatcher = isALineThatStartsWithTimestamp.matcher("");

            // ignore any lines until we hit the system information block - then start adding it.
            String line;
            while ((line = br.readLine()) != null) {
                lineCaptureStartMatcher.reset(line);
                lineCaptureStopMatcher.reset(line);
                // The start test comes first, so a header line never stops capture; a second
                // header inside the block just continues it.
                if (line.trim().length() > 0 && lineCaptureStartMatcher.find()) {
                    captureLine = true;
                }
                else if(captureLine && lineCaptureStopMatcher.find()) {
                    break;
                }

                // The header line itself is added, but it is only kept as a name if it also
                // contains "has profile: Yes".
                if(captureLine) {
                    systemInfoBlockLines.add(line);
                }
            }
        }
        catch (IOException e) {
            // The cause is dropped, so only this fixed message reaches the caller.
            throw new CommandException("Failed to read windows user profile information from the ScanState.log file.");
        }

        // An empty block is only logged, and the method then returns an empty list.
        if(systemInfoBlockLines.isEmpty()) {
            log.debug("No windows user profiles were found in the ScanState.log file. log path: {}", logFilePath);
        }

        List<String> userNames = new ArrayList<>();
        for (String sysInfoLine : systemInfoBlockLines) {
            if (sysInfoLine.contains("has profile: Yes")) {
                String trimmedLine = sysInfoLine.trim();
                // The name is everything before ", administrator:" in the trimmed line: "PC\alice,
                // administrator: No, has profile: Yes" gives "PC\alice". If that marker is absent,
                // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
                String userNameString = trimmedLine.substring(0, trimmedLine.indexOf(", administrator:"));
                log.debug("Found windows user: {} with a profile in the ScanState log.", userNameString);
                userNames.add(userNameString);
            }
        }
        return userNames;
    }

    public void flattenRestorePathDirectory() throws IOException {
        // With source and destination the same folder, top-level files stay in place, files in
        // subfolders are pulled up, and the emptied subfolders are deleted.
        flatten(fileUtilityService.newFile(MigrationUtils.getRestorePath()), fileUtilityService.newFile(MigrationUtils.getRestorePath()));
    }

    /**
     * Recurses depth-first and moves each file into destination, skipping files whose parent is
     * already destination. A destination file with the same name is deleted first, so on a name
     * clash the file visited last in listFiles order wins.
     */
    protected void flatten(File directory, File destination) throws IOException {
        if(directory == null || !directory.exists()) {
            throw new IOException("The source directory is null or does not exist.");
        }
        if(destination == null || !destination.exists()) {
            throw new IOException("The destination directory is null or does not exist.");
        }

        File[] filesToMove = directory.listFiles();
        // listFiles returns null when the directory cannot be listed, and requireNonNull turns
        // that into a NullPointerException.
        for (File aFile : Objects.requireNonNull(filesToMove)) {
            if (aFile.isDirectory()) {
                // recursive call until all directories and files are handled
                flatten(aFile, destination);

                // once all the things in the directory are moved we don't need the directory anymore
                if(!aFile.delete()) {
                    throw new IOException("Failed to delete file:" + aFile.getAbsolutePath());
                }
            } else {
                // Don't touch the files that are in the destination directory already
                if (!aFile.getParentFile().getAbsolutePath().equals(destination.getAbsolutePath())) {
                    File existingFile = fileUtilityService.newFile(destination, aFile.getName());
                    if (existingFile.exists() && !existingFile.delete()) {
                        throw new IOException("Failed to delete the existing file:" + aFile.getAbsolutePath() + ", from the destination folder:" + destination.getAbsolutePath());
                    }
                    // If the rename fails, the same-named destination file deleted just above
                    // stays deleted.
                    if (!aFile.renameTo(fileUtilityService.newFile(destination, aFile.getName()))) {
                        throw new IOException("Could not move file from: " + aFile.getAbsolutePath() + " to: " + destination.getAbsolutePath());
                    }
                }
            }
        }
    }
}
