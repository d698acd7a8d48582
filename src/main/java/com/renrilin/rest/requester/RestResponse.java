/*
 * Holds an answered request's status code and body text, and reads that body as JSON into a
 * caller's type through one Gson instance shared by every response.
 */
package com.renrilin.rest.requester;

import com.google.gson.Gson;

/**
 * The status and body of an answered request, whatever the status.
 */
public class RestResponse {
    /**
     * A single Gson instance serves all responses, because a fromJson call keeps no per-call state
     * on it.
     */
    private static final Gson GSON = new Gson();

    private final int status;
    private final String body;

    /**
     * The constructor is package-private, so only code in this package creates responses.
     */
    RestResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the body as text; empty when the answer had none
     */
    public String getBody() {
        return body;
    }

    /**
     * @return the JSON body read into the given type, or null for an empty body
     * @throws com.google.gson.JsonParseException when the body is not JSON of that shape
     */
    public <T> T getBody(Class<T> type) {
        return GSON.fromJson(body, type);
    }
}
