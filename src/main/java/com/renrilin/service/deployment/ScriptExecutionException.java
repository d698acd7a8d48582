/*
 * An unchecked exception for a failed deployment user script that carries an enum value of any
 * type naming what went wrong. The public constructor formats the message with log4j's
 * ParameterizedMessage and hands it to the private one, which takes the text and any trailing
 * Throwable as the cause.
 */
package com.renrilin.service.deployment;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A deployment user script could not be written, run, or gave no username.
 */
public class ScriptExecutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Enum<?> error;

    /**
     * @param format the message, with {} for each argument; a Throwable after the last argument is the cause
     */
    public ScriptExecutionException(Enum<?> error, String format, Object... args) {
        this(error, new ParameterizedMessage(format, args));
    }

    /**
     * This is kept apart from the public constructor so the message is parsed once and both its
     * text and its extracted Throwable reach super.
     */
    private ScriptExecutionException(Enum<?> error, ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
        this.error = error;
    }

    /** What went wrong. */
    public Enum<?> getError() {
        return error;
    }
}
