/*
 * Wraps a failed command in an unchecked exception that may carry an error constant for the caller
 * to switch on. Only the varargs constructor formats its message, using log4j's {} substitution,
 * and both other constructors leave the error null.
 */
package com.renrilin.core;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A command or request could not be carried out. It may name the error (an enum constant) that tells the
 * caller why; the message may carry {} placeholders filled from the params, as log messages do.
 */
public class CommandException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Enum<?> error;

    public CommandException(final Throwable cause) {
        super(cause);
        this.error = null;
    }

    public CommandException(final Enum<?> error, final String message) {
        super(message);
        this.error = error;
    }

    public CommandException(final String message, final Object... params) {
        // With no params the message is kept verbatim, so a literal {} survives; with params,
        // ("bad {}", 3) becomes "bad 3".
        super(params.length == 0 ? message : ParameterizedMessage.format(message, params));
        this.error = null;
    }

    /** The error this failure stands for, or null when none was given. */
    public Enum<?> getError() {
        return error;
    }
}
