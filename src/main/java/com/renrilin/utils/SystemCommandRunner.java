/*
 * Starts a process from a ProcessBuilder, closes its input, and reads its standard output and
 * error on two daemon threads into optional StringBuilders while the caller waits. start returns
 * the exit code only after both readers reach the end of their streams, so the builders then hold
 * the full output. Set stdOut and stdErr before calling start, because the reader threads append
 * to them.
 */
package com.renrilin.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Runs an external command to its end and collects what it prints.
 */
public class SystemCommandRunner {
    private final ProcessBuilder processBuilder;
    private StringBuilder stdOut;
    private StringBuilder stdErr;

    public SystemCommandRunner(ProcessBuilder processBuilder) {
        this.processBuilder = processBuilder;
    }

    /**
     * @param redirectErrorStream whether the command's error output goes into its standard output
     */
    public SystemCommandRunner(String[] cmd, boolean redirectErrorStream) {
        this(new ProcessBuilder(cmd).redirectErrorStream(redirectErrorStream));
    }

    /** Collects the standard output here; without it the output is discarded. */
    public SystemCommandRunner stdOut(StringBuilder stdOut) {
        this.stdOut = stdOut;
        return this;
    }

    /** Collects the error output here; without it the error output is discarded. */
    public SystemCommandRunner stdErr(StringBuilder stdErr) {
        this.stdErr = stdErr;
        return this;
    }

    /**
     * Starts the command with no input and waits until it has ended and all its output is collected.
     *
     * @return the exit code
     * @throws IOException when the command can't be started, or the wait is interrupted (the command is then killed)
     */
    public int start() throws IOException {
        final Process process = processBuilder.start();
        // Closing stdin at once gives the command an end of input, so a command that reads input
        // doesn't wait for it.
        process.getOutputStream().close();
        // Both streams are read in parallel, so a command that fills one pipe buffer isn't blocked
        // while the other stream is being read.
        final Thread outReader = collect(process.inputReader(), stdOut, "stdout");
        final Thread errReader = collect(process.errorReader(), stdErr, "stderr");
        try {
            final int exitCode = process.waitFor();
            // The process can exit before its last output is read, so joining both readers after
            // waitFor makes the collected output complete.
            outReader.join();
            errReader.join();
            return exitCode;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up the stack still see it.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            final InterruptedIOException ioe = new InterruptedIOException("Interrupted while waiting for " + processBuilder.command());
            ioe.initCause(e);
            throw ioe;
        }
    }

    private Thread collect(Reader reader, StringBuilder into, String name) {
        final Thread thread = new Thread(() -> {
            final char[] buffer = new char[8192];
            try (reader) {
                int n;
                while ((n = reader.read(buffer)) >= 0) {
                    // Output is read even without a builder, so the command never blocks on a full
                    // pipe.
                    if (into != null) {
                        into.append(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "SystemCommandRunner-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
