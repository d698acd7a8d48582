/*
 * Reads typed request parameters from the servlet's parameter map, which the constructor takes
 * once. Every getter goes through getString, which rejects an empty key or an absent parameter
 * with a RequestParamException. getLong parses that text, and the optional getters turn any such
 * exception into null.
 */
package com.ixlatra.service.ui.http.rest;

import com.renrilin.utils.LangUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

/** Request parameters read from the query string; a parameter given more than once counts with its first value. */
public class QueryParams implements IRequestParams {
    /**
     * Maps each name to every value sent for it, e.g. ?id=3&id=4 gives id -> [3, 4].
     */
    private final Map<String, String[]> params;

    public QueryParams(final HttpServletRequest request) {
        this.params = request.getParameterMap();
    }

    @Override
    public long getLong(final String key) throws RequestParamException {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42. A value such as "4x", an empty
            // one or one beyond the long range throws NumberFormatException, which becomes a 400.
            return Long.parseLong(getString(key).trim());
        } catch (final NumberFormatException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    @Override
    public String getString(final String key) throws RequestParamException {
        if (!LangUtils.hasValue(key)) {
            throw new RequestParamException("Null/Empty key");
        }
        final String[] values = params.get(key);
        if (values == null || values.length == 0) {
            throw new RequestParamException("Missing key '" + key + "'");
        }
        return values[0];
    }

    @Override
    public Long getLongOptional(final String key) {
        try {
            return getLong(key);
        } catch (final RequestParamException e) {
            return null;
        }
    }

    /** An empty value counts as absent. */
    @Override
    public String getStringOptional(final String key) {
        try {
            final String result = getString(key);
            return LangUtils.hasValue(result) ? result : null;
        } catch (final RequestParamException e) {
            return null;
        }
    }
}
