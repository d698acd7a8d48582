/*
 * An immutable result of one USMT run: the exit code, the arguments used, a message and the store
 * path. Callers check isSuccess, and can show the message or log the command line through getArgs.
 */
package com.ixlatra.service.migration;

import java.util.List;

/**
 * The outcome of a USMT job: the exit code (-1 when no process was started), the command line, the last line it
 * printed or why it was not started, and its store path.
 */
public class USMTReturn {
    private final int code;
    private final List<String> args;
    private final String message;
    private final String outputPath;

    public USMTReturn(int code, List<String> args, String message, String outputPath) {
        this.code = code;
        // The list is an unmodifiable copy, so later changes to the caller's list do not reach it.
        // A null list or a null element throws NullPointerException.
        this.args = List.copyOf(args);
        this.message = message;
        this.outputPath = outputPath;
    }

    /** USMT exits with 0 on success. */
    public boolean isSuccess() {
        // A result with code -1 therefore counts as a failure, like any nonzero exit code.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public List<String> getArgs() {
        return args;
    }

    /** May be null. */
    public String getMessage() {
        return message;
    }

    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public String toString() {
        return "USMTReturn[code=" + code + ", message=" + message + ", outputPath=" + outputPath + "]";
    }
}
