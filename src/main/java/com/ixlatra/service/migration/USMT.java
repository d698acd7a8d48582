/*
 * Runs one migration tool executable as a child process for a backup or import job and reports the
 * outcome as a USMTReturn. The constructor gets the full command line from the arguments builder
 * and takes its second element as the output path. runJob then checks, in order, that the
 * executable and output directory exist, that the binary passes the signature check and that its
 * embedded original file name matches the job's exe name. Only after those checks does it start
 * the process in the tool directory. Output lines are filtered, logged and forwarded to the UI
 * when a controller is set. The last kept line and the exit code form the result, and every
 * failure before or during launch returns exit code -1 instead of throwing.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.USMTMessage;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USMT {
    private static final Logger log = LoggerFactory.getLogger(USMT.class, "USMT:: ");
    private static final String EXPECTED_SIGNING_AUTHORITY = "Microsoft Corporation";

    /**
     * Each constant pairs the executable that runJob checks with a log file name.
     */
    public enum JobType {
        Backup("ScanState.exe", "ScanState.log"),
        Import("LoadState.exe", "LoadState.log");

        private final String exeName;
        private final String logFileName;
        JobType(String exeName, String logFileName){
            this.exeName = exeName;
            this.logFileName = logFileName;
        }

        public String getExeName() {
            return exeName;
        }

        public String getLogFileName() {
            return logFileName;
        }
    }
    /**
     * Holds the last non-progress output line between calls to getOutputMessage, so percentage
     * lines can be prefixed with their step; it starts empty, so a progress line before any step
     * line gets only a leading space.
     */
    private String currentUSMTStep = "";
    private final ICPNative cpNative;
    private final IWindowsFileMetadata windowsFileMetadata;
    private final UIController uiController;

    protected final JobType jobType;
    protected final String usmtDir;
    private final String outputPath;
    private final List<String> processArgs;
    /**
     * Not final and protected, so a subclass or same-package code can replace the factory that
     * validatePaths uses to create File objects.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public static class UsmtFactory implements IUsmtFactory {

        @Override
        public USMT newUsmt(ICPNative icpNative, IWindowsFileMetadata windowsFileMetadata, UIController uiController, String usmtDir, JobType jobType, USMTArgumentsBuilder argumentsBuilder,
                            String userProfileLoadStateArgs) {
            return new USMT(icpNative, windowsFileMetadata, uiController, jobType, usmtDir, argumentsBuilder, userProfileLoadStateArgs);
        }
    }

    protected USMT(ICPNative cpNative, IWindowsFileMetadata windowsFileMetadata, UIController uiController, JobType jobType, String usmtDir, USMTArgumentsBuilder argumentsBuilder, String userProfileLoadStateArgs)  {
        this.cpNative = cpNative;
        this.windowsFileMetadata = windowsFileMetadata;
        this.uiController = uiController;
        this.jobType = jobType;
        this.usmtDir = usmtDir;
        // The built list is passed unchanged to ProcessBuilder, so its first element is the
        // program that actually runs.
        this.processArgs = argumentsBuilder.build(this.jobType, userProfileLoadStateArgs);

        // A list with fewer than three elements makes the constructor throw IllegalStateException.
        Preconditions.checkState(processArgs.size() >= 3);
        // Index 1 is used as the store path; it is validated or created in runJob and echoed in
        // every USMTReturn, including failures.
        this.outputPath = processArgs.get(1);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public USMTReturn runJob() {
        String exePath = Paths.get(usmtDir).resolve(jobType.exeName).toString();

        // Null means both paths passed; this call may also create the output directory as a side
        // effect.
        String invalidLocation = validatePaths(exePath, outputPath);
        if (invalidLocation != null) {
            return new USMTReturn(-1, processArgs, invalidLocation + " is not a valid path", outputPath);
        }

        // A false result ends the job before any process is started.
        boolean signedAndVerified = cpNative.verifyWindowsBinary(exePath, EXPECTED_SIGNING_AUTHORITY);
        if (!signedAndVerified) {
            return new USMTReturn(-1, processArgs, "The executable '" + exePath + "' was not digitally signed and is untrustworthy.", outputPath);
        }

        try {
            // Compares the file's embedded original-file-name metadata with the expected exe name,
            // so a renamed copy of another binary is rejected; a metadata read error is reported
            // as an unreadable path.
            String originalFileName = windowsFileMetadata.getFileMetadataInformation(exePath, IWindowsFileMetadata.FileInformationKey.OriginalFilename);
            if (!jobType.exeName.equals(originalFileName)) {
                return new USMTReturn(-1, processArgs, "The executable '" + exePath + "' was not the expected executable and is untrustworthy.", outputPath);
            }
        } catch (IOException ex) {
            return new USMTReturn(-1, processArgs, "The executable '" + exePath + "' cannot be read on the given path: " + ex.getMessage(), outputPath);
        }

        // Made absolute because it becomes the child process's working directory.
        Path workingDirectory = Paths.get(usmtDir).toAbsolutePath();

        if (!Files.exists(workingDirectory)) {
            return new USMTReturn(-1, processArgs, "The working directory '" + usmtDir + "' does not exist.", outputPath);
        }

        if (!Files.isDirectory(workingDirectory)) {
            return new USMTReturn(-1, processArgs, "The working directory '" + usmtDir + "' is not a directory.", outputPath);
        }

        ProcessBuilder pb = new ProcessBuilder(processArgs);
        pb.directory(workingDirectory.toFile());
        // Merges stderr into stdout, so the single read loop below drains all output and the child
        // does not block on an unread error pipe.
        pb.redirectErrorStream(true);
        log.debug("Starting USMT job; usmtDir={}, processArgs={}, pb.environment={}, {}", workingDirectory, processArgs, pb.environment(), this);

        Process p;
        try {
            p = pb.start();
        }
        catch (IOException e) {
            log.debug("IOException from USMT process", e);
            return new USMTReturn(-1, processArgs, e.getMessage(), outputPath);
        }

        // Read the process output until it ends
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String lastLine = null;

        // try-with-resources closes the reader whether the loop ends normally or throws.
        try (br) {
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped, so they never overwrite lastLine.
                if (line.trim().length() > 0) {
                    // Avoid giving the error log the extra "return code" statements
                    if (!line.contains("return code")) {
                        // Strip everything outside printable ASCII
                        lastLine = line.replaceAll("[^\\x20-\\x7e]", "");
                        log.info("USMT file result: {}", lastLine);

                        if(uiController != null) {
                            String outputMessage = getOutputMessage(lastLine);
                            // The UI gets the progress-rewritten text, while lastLine keeps only
                            // the stripped raw line.
                            uiController.sendMessage(null, new USMTMessage(outputMessage));
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            log.debug("IOException, killing child USMT process", e);
            // After destroying the child, control still falls through to waitFor, so the result
            // carries the real exit value and the last line that was read.
            p.destroy();
        }
        try {
            p.waitFor();
        }
        catch (InterruptedException e) {
            log.debug("Child process interrupted", e);
            p.destroy();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return new USMTReturn(-1, processArgs, e.getMessage(), outputPath);
        }
        int exitCode = p.exitValue();

        // lastLine is null if the process printed no kept line.
        return new USMTReturn(exitCode, processArgs, lastLine, outputPath);
    }

    /**
     * Tests if the passed in locations exists and returns the invalid
     * location.
     */
    private String validatePaths(String exePath, String outputPath) {
        File exe = fileUtilityService.newFile(exePath);
        File output = fileUtilityService.newFile(outputPath);

        // The executable is checked first, so when both paths are bad only exePath is reported.
        if (!exe.exists()) {
            return exePath;
        }

        // If the check fails try to create the dir
        if (!output.exists() && !output.mkdirs()) {
            return outputPath;
        }

        return null;
    }

    /**
     * A line matching "(n of m): x% done" anywhere is returned as the current step plus just the
     * matched part. Any other line becomes the new step and is returned unchanged. Example:
     * "Scanning files" is stored, then "(1 of 3): 45% done" yields "Scanning files (1 of 3): 45%
     * done".
     */
    private String getOutputMessage(String inputMessage) {
        String outputMessage = inputMessage;

        Pattern p = Pattern.compile("(?i)\\(\\d+ of \\d+\\):\\s+\\d+%\\s+done");
        Matcher m = p.matcher(inputMessage);
        if (m.find()) {
            outputMessage = String.format("%s %s", currentUSMTStep, m.group(0));
        } else {
            currentUSMTStep = outputMessage;
        }

        return outputMessage;
    }

    @Override
    public String toString() {
        return "USMT [jobType=" + jobType + ", usmtDir=" + usmtDir + ", processArgs=" + processArgs + "]";
    }
}
