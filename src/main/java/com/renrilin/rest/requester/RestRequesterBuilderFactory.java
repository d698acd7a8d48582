/*
 * Gives every caller a new builder, so settings made on one builder never reach another.
 */
package com.renrilin.rest.requester;

/**
 * Hands out plain builders: nothing is set on them beforehand.
 */
public class RestRequesterBuilderFactory implements IRestRequesterBuilderFactory {

    @Override
    public RestRequesterBuilder newBuilder() {
        return new RestRequesterBuilder();
    }
}
