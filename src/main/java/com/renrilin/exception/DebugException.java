/*
 * Builds checked exceptions either from a plain message, with an optional cause, or from a format
 * and arguments run through log4j's ParameterizedMessage.
 */
package com.renrilin.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A checked exception whose message takes {} placeholders; a Throwable after the last argument is the cause.
 */
public class DebugException extends Exception {

    public DebugException(String message) {
        super(message);
    }

    public DebugException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugException(String format, Object... args) {
        // ("read {} failed", "/x", ioe) gives "read /x failed" with ioe as the cause, because a
        // Throwable left over after the placeholders becomes the cause.
        this(new ParameterizedMessage(format, args));
    }

    private DebugException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
