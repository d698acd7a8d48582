/*
 * Base of the error-status exceptions: each subclass passes in its fixed status code, and
 * getStatus hands that code back to whatever catches the exception and writes the response.
 */
package com.ixlatra.service.ui.http;

/**
 * A request that is answered with an HTTP error status. The handler turns it into that status and a JSON
 * error body.
 */
public abstract class HttpException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int status;

    protected HttpException(final int status, final String message, final Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
