/*
 * Runs a user-supplied script for the current operating system and reads the username, and
 * optionally a home directory and org registration key, from its standard output. The script text
 * for the detected OS is written to a temp file with the matching extension and run by bash or
 * `cmd.exe /c` with the temp directory as working directory. Output lines of the form `NAME=value`
 * are parsed, trying each AGENT_ name before its C42_ counterpart. Failures surface as
 * ScriptExecutionException tagged with an Error code. The temp file is deleted in a finally block,
 * with deleteOnExit as a backup.
 */
package com.renrilin.service.deployment;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Executes a user script and parses the script output variable assignments to detect the username and optionally user
 * home directory and org registration key.
 */
@SuppressWarnings("FieldCanBeLocal")
class UserScriptExecutor {

    private static final Logger log = LoggerFactory.getLogger(UserScriptExecutor.class);

    /**
     * The C42_ names are only consulted when the matching AGENT_ name yields no non-blank value in
     * the output.
     */
    private static final String C42_OUTPUT_VAR_USERNAME = "C42_USERNAME";
    private static final String C42_OUTPUT_VAR_USER_HOME_DIR = "C42_USER_HOME";

    private static final String C42_OUTPUT_VAR_ORG_REG_KEY = "C42_ORG_REG_KEY";
    private static final String AGENT_OUTPUT_VAR_USERNAME = "AGENT_USERNAME";
    private static final String AGENT_OUTPUT_VAR_USER_HOME_DIR = "AGENT_USER_HOME";
    private static final String AGENT_OUTPUT_VAR_ORG_REG_KEY = "AGENT_ORG_REG_KEY";

    /**
     * Prefix for the temp script file; createTempFile adds the extension from the chosen
     * ScriptEnvExec, giving names like cpUserScript-123.sh.
     */
    private static final String USER_SCRIPT_FILE_NAME_PREFIX = "cpUserScript-";

    private final FilesUtilityService filesUtilityService;

    /**
     * Codes carried by ScriptExecutionException so callers can tell a script that failed from one
     * that ran but printed no username.
     */
    private enum Error {
        NON_ZERO_EXIT_CODE,
        USERNAME_NOT_IN_OUTPUT,
        EXECUTION_ERROR,
        UNABLE_TO_WRITE_SCRIPT_FILE
    }

    /**
     * Mac and Linux share the same extension and interpreter, while Windows runs through `cmd.exe
     * /c`. executorCmds are placed before the script's absolute path to build the command line,
     * e.g. [cmd.exe, /c, C:\Temp\cpUserScript-9.bat].
     */
    private enum ScriptEnvExec {
        Mac(".sh", "bash"),
        WindowsBatch(".bat", "cmd.exe", "/c"),
        Linux(".sh", "bash");

        private final String fileExtension;
        private final List<String> executorCmds;

        ScriptEnvExec(String fileExtension, String... executorCmds) {
            this.fileExtension = fileExtension;
            this.executorCmds = ImmutableList.copyOf(executorCmds);
        }

        private String getFileExtension() {
            return fileExtension;
        }

        private List<String> getExecutorCmds() {
            return executorCmds;
        }
    }

    @Inject
    public UserScriptExecutor(FilesUtilityService filesUtilityService) {
        this.filesUtilityService = filesUtilityService;
    }

    /**
     * @return User script execution results if it is found and successfully parsed for username.
     */
    public Optional<UserScriptExecutionResults> execute(String macScript, String winScript, String linuxScript) {
        // Only Mac, Windows and Linux get here; any other OS throws instead of returning empty.
        var userScript = getUserScriptToExecuteBasedOnEnvironment(macScript, winScript, linuxScript);
        if (userScript.isEmpty()) {
            log.info("No user script available to run for this environment");
        }
        // An empty result means only that no non-blank script exists for this OS; write, run and
        // parse failures propagate as exceptions, never as empty.
        return userScript.map(this::attemptExecution);
    }

    /**
     * Writes, executes, and cleans up the user script.
     */
    private UserScriptExecutionResults attemptExecution(UserScript userScript) {
        // Stays null until the temp file exists, so the finally block knows whether there is
        // anything to delete.
        Path scriptPath = null;
        try {
            scriptPath = generateScriptFile(userScript);
            // ScriptExecutionException from running or parsing passes through untouched; only the
            // IOException from writing the file is wrapped here.
            return executeScriptAndParseOutput(userScript.scriptEnvExec, scriptPath.toFile());
        } catch (IOException e) {
            throw new ScriptExecutionException(Error.UNABLE_TO_WRITE_SCRIPT_FILE, "Unable to write user script file", e);
        } finally {
            if (scriptPath != null) {
                log.debug("Deleting temporary user script file: {}", scriptPath);
                try {
                    // A failed delete is only logged, so it cannot replace the returned result or
                    // the exception already in flight.
                    filesUtilityService.delete(scriptPath);
                } catch (IOException e) {
                    log.warn("Unable to delete temporary script file: {}", scriptPath, e);
                }
            }
        }
    }

    /**
     * @return Platform specific user script to be run. Can be empty if no script is provided for the current
     * platform.
     */
    private Optional<UserScript> getUserScriptToExecuteBasedOnEnvironment(
            String macScript, String winScript, String linuxScript) {
        // isNotBlank treats null, empty and whitespace-only script text as no script.
        var currentOs = SystemProperties.getOs();
        if (currentOs == Os.Macintosh) {
            // mac script is only for mac and uses bash always
            return StringUtils.isNotBlank(macScript) ? Optional.of(new UserScript(macScript, ScriptEnvExec.Mac)) : Optional.empty();
        } else if (currentOs == Os.Windows) {
            return StringUtils.isNotBlank(winScript) ? Optional.of(new UserScript(winScript, ScriptEnvExec.WindowsBatch)) : Optional.empty();
        } else if (currentOs == Os.Linux) {
            return StringUtils.isNotBlank(linuxScript) ? Optional.of(new UserScript(linuxScript, ScriptEnvExec.Linux)) : Optional.empty();
        }
        throw new EnvironmentDoesNotSupportUserScriptExecution(
                "Operating system does not support executing a user script; os={}", currentOs);
    }

    protected Path generateScriptFile(UserScript userScript) throws IOException {
        Path scriptPath = filesUtilityService.createTempFile(
                USER_SCRIPT_FILE_NAME_PREFIX, userScript.scriptEnvExec.getFileExtension());
        // getBytes() uses the platform default charset, and the checksum below is taken over these
        // exact bytes.
        byte[] rawScriptBytes = userScript.scriptContents.getBytes();
        // Backup cleanup at JVM exit in case the write fails or the delete in attemptExecution fails.
        scriptPath.toFile().deleteOnExit();
        filesUtilityService.write(scriptPath, rawScriptBytes);
        // The SHA-256 of the written bytes is logged so a run can be matched to the exact script
        // content.
        var sha2ofScript = SHA256Value.generateChecksum(rawScriptBytes);
        log.info("Created temporary user detection / deployment script file: {}, SHA-256: {}", scriptPath, sha2ofScript.toString());
        return scriptPath;
    }

    /**
     * Executes the script file provided and then parses for username and user home.
     */
    private UserScriptExecutionResults executeScriptAndParseOutput(ScriptEnvExec scriptEnvExec, File scriptFile) {
        // For a Linux script this gives [bash, /tmp/cpUserScript-42.sh].
        List<String> scriptExecutorCmdParts = ImmutableList.<String>builder()
                .addAll(scriptEnvExec.getExecutorCmds())
                .add(scriptFile.getAbsolutePath())
                .build();
        log.info("Running user script: {}", scriptExecutorCmdParts);
        var processBuilder = new ProcessBuilder(scriptExecutorCmdParts);
        // The script runs with the temp directory holding it as its working directory.
        processBuilder.directory(scriptFile.getParentFile());

        var runner = createRunner(processBuilder);

        StringBuilder standardOut = new StringBuilder();
        runner.stdOut(standardOut);

        StringBuilder standardError = new StringBuilder();
        runner.stdErr(standardError);

        int exitCode;
        try {
            // The exit code returned by start drives the check below; stdout and stderr go into
            // the two builders.
            exitCode = runner.start();
        } catch (IOException e) {
            // Logs whatever output was captured before the failure, then wraps the IOException as
            // EXECUTION_ERROR.
            log.warn("Unable to run user script; standardOut={}, standardError={}", standardOut, standardError);
            throw new ScriptExecutionException(Error.EXECUTION_ERROR, "Unable to run user script, {}", e.getMessage(), e);
        }

        String stdOut = standardOut.toString();
        // if the script failed, fail right away
        try {
            // A non-zero exit fails before any parsing, even if the output contains a username.
            if (exitCode != 0) {
                throw new ScriptExecutionException(Error.NON_ZERO_EXIT_CODE,
                        "User script execution resulted in a non-zero exit code; exitCode={}", exitCode);
            }
            // AGENT_USERNAME wins over C42_USERNAME. If both are absent or blank,
            // USERNAME_NOT_IN_OUTPUT is thrown.
            var username = getVariableValue(stdOut, AGENT_OUTPUT_VAR_USERNAME)
                    .or(() -> getVariableValue(stdOut, C42_OUTPUT_VAR_USERNAME))
                    .orElseThrow(() -> new ScriptExecutionException(Error.USERNAME_NOT_IN_OUTPUT,
                            "Unable to locate username variable in user script output"));
            // Optional: "AGENT_USER_HOME=/home/jo" becomes Path /home/jo, and the value is null
            // when neither name has a value.
            var userHomeDir = getVariableValue(stdOut, AGENT_OUTPUT_VAR_USER_HOME_DIR)
                    .or(() -> getVariableValue(stdOut, C42_OUTPUT_VAR_USER_HOME_DIR))
                    .map(Paths::get).orElse(null);
            // Optional as well, with the same AGENT_-then-C42_ order and null when neither is
            // present.
            var orgRegKey = getVariableValue(stdOut, AGENT_OUTPUT_VAR_ORG_REG_KEY)
                    .orElseGet(() -> getVariableValue(stdOut, C42_OUTPUT_VAR_ORG_REG_KEY).orElse(null));
            var results = new UserScriptExecutionResults(username, userHomeDir, orgRegKey);
            log.info("Results of running user script: {}", results);
            return results;
        } catch (ScriptExecutionException e) {
            log.errorWithNewlines("Script failed to detect username or user home.\n\nOUTPUT:\n{}\n\n", stdOut);
            throw e;
        }
    }

    /**
     * Protected factory so a subclass can supply a different runner.
     */
    protected SystemCommandRunner createRunner(ProcessBuilder processBuilder) {
        return new SystemCommandRunner(processBuilder);
    }

    /**
     * Takes the output and uses a regex on each new line to determine if the variable exists and is assigned in the
     * output.
     *
     * @return Value of the variable detected, otherwise empty.
     */
    private static Optional<String> getVariableValue(String source, String variableName) {
        // The name goes into the regex unescaped; the names used here contain only letters, digits
        // and underscores. Lines are split on \n and trimmed, which also strips the \r of Windows
        // output. For example, "  AGENT_USERNAME = jo \r" trims to "AGENT_USERNAME = jo" and
        // yields "jo". Blank values are skipped, and the first non-blank match in output order
        // wins.
        Pattern pattern = Pattern.compile("^" + variableName + "\\s*=\\s*(.*)");
        return Arrays.stream(source.split("\n"))
                .map(String::trim)
                .map(pattern::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(matcher.groupCount()))
                .filter(StringUtils::isNotBlank)
                .findFirst();
    }

    /**
     * Pairs the script text with the ScriptEnvExec that decides its file extension and
     * interpreter.
     */
    static class UserScript {

        private final String scriptContents;

        private final ScriptEnvExec scriptEnvExec;

        private UserScript(String scriptContents, ScriptEnvExec scriptEnvExec) {
            this.scriptContents = scriptContents;
            this.scriptEnvExec = scriptEnvExec;
        }
    }
}
