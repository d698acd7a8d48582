/*
 * Builds unchecked exceptions the same two ways as the checked form, but has no separate
 * message-and-cause constructor.
 */
package com.renrilin.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * The unchecked form of {@link DebugException}: {} placeholders, and a trailing Throwable is the cause.
 */
public class DebugRuntimeException extends RuntimeException {

    public DebugRuntimeException(String message) {
        super(message);
    }

    /**
     * With no (String, Throwable) constructor, ("failed", e) lands here, and e still becomes the
     * cause as the trailing Throwable.
     */
    public DebugRuntimeException(String format, Object... args) {
        this(new ParameterizedMessage(format, args));
    }

    private DebugRuntimeException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
