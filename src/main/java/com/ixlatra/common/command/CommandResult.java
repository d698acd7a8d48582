/*
 * Collects error messages from a command line run; success just means no error was added.
 */
package com.ixlatra.common.command;

import java.util.ArrayList;
import java.util.List;

/**
 * What running a command line gave: the errors of the commands that could not run or failed.
 */
public class CommandResult {
    private final List<String> errors = new ArrayList<>();

    public synchronized void addError(String error) {
        errors.add(error);
    }

    public synchronized List<String> getErrors() {
        // Returns an unmodifiable snapshot, so later addError calls do not change a list that was
        // already handed out.
        return List.copyOf(errors);
    }

    public synchronized boolean isSuccess() {
        return errors.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return isSuccess() ? "CommandResult[success]" : "CommandResult" + errors;
    }
}
