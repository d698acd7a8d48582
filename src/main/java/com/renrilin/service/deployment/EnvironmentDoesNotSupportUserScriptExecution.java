/*
 * An unchecked exception raised when the operating system has no way to run a deployment user
 * script. Its message is built from a log4j-style pattern and arguments.
 */
package com.renrilin.service.deployment;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * This operating system has no way to run a deployment user script.
 */
public class EnvironmentDoesNotSupportUserScriptExecution extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param format the message, with {} for each argument
     */
    public EnvironmentDoesNotSupportUserScriptExecution(String format, Object... args) {
        // The formatted text becomes the message, and no cause is set, even when the last argument
        // is a Throwable.
        super(new ParameterizedMessage(format, args).getFormattedMessage());
    }
}
