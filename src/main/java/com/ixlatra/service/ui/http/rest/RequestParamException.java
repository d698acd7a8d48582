/*
 * Only adds a constructor that takes a message. QueryParams throws it for an empty key, an absent
 * parameter or a value that is not a number.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.BadRequestException;

/** A request parameter is missing or ill-typed: answered 400. */
public class RequestParamException extends BadRequestException {
    private static final long serialVersionUID = 1L;

    public RequestParamException(final String message) {
        super(message);
    }
}
