/*
 * Checked exception for send and read failures, optionally carrying the cause, such as the
 * IOException that ended a connection.
 */
package com.renrilin.messaging;

/**
 * A message could not be sent or read, most often because the connection is gone.
 */
public class MessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageException(final String message) {
        super(message);
    }

    public MessageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
