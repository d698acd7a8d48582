/*
 * Immutable pair of status and JSON text that a handler returns; the one-argument constructor
 * fixes the status at 200, so a successful answer needs only its body.
 */
package com.ixlatra.service.ui.http;

import jakarta.servlet.http.HttpServletResponse;

/** What a handler answers: a status code and a JSON body. */
public class HttpResponse {
    private final int status;
    private final String body;

    public HttpResponse(final String body) {
        this(HttpServletResponse.SC_OK, body);
    }

    public HttpResponse(final int status, final String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
