/*
 * The optional getters return boxed Long and String so that an absent value can be null, while
 * getLong returns a primitive and so must throw instead.
 */
package com.ixlatra.service.ui.http.rest;

/**
 * Named request parameters. The plain getters throw {@link RequestParamException} for a missing or
 * ill-typed parameter; the optional ones answer null instead.
 */
public interface IRequestParams {
    long getLong(String key) throws RequestParamException;

    String getString(String key) throws RequestParamException;

    Long getLongOptional(String key);

    String getStringOptional(String key);
}
