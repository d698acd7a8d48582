/*
 * Raises 401 with the given message and no cause when a request lacks a token that passes the
 * check.
 */
package com.ixlatra.service.ui.http;

import jakarta.servlet.http.HttpServletResponse;

/** The request carries no valid token: 401. */
public class UnauthorizedException extends HttpException {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String message) {
        super(HttpServletResponse.SC_UNAUTHORIZED, message, null);
    }
}
