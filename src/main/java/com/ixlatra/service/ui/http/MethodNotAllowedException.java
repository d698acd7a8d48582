/*
 * Raises 405 for a refused HTTP method and puts the method name into the message, so the error
 * says which verb was rejected.
 */
package com.ixlatra.service.ui.http;

import jakarta.servlet.http.HttpServletResponse;

/** The handler does not serve this HTTP method: 405. */
public class MethodNotAllowedException extends HttpException {
    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException(final String method) {
        super(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed: " + method, null);
    }
}
