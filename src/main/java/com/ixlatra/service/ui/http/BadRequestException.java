/*
 * Carries HTTP 400 into the HttpException error path; the one-argument constructor delegates with
 * a null cause, so both forms end in the same status.
 */
package com.ixlatra.service.ui.http;

import jakarta.servlet.http.HttpServletResponse;

/** The request is malformed or lacks what it needs: 400. */
public class BadRequestException extends HttpException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(final String message) {
        this(message, null);
    }

    public BadRequestException(final String message, final Throwable cause) {
        super(HttpServletResponse.SC_BAD_REQUEST, message, cause);
    }
}
