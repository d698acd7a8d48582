/*
 * Lets callers get a fresh builder for each requester without constructing one directly.
 */
package com.renrilin.rest.requester;

/**
 * Hands out builders of REST requesters.
 */
public interface IRestRequesterBuilderFactory {

    RestRequesterBuilder newBuilder();
}
