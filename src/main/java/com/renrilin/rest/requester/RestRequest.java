/*
 * Builds and sends one HTTP request on the shared client. The requester's headers are copied onto
 * it, an optional body is serialized with Gson as UTF-8 JSON, and the response body is read whole
 * as a UTF-8 string. Transport failures, malformed URLs and interruption become
 * RestRequesterException, but HTTP error statuses do not.
 */
package com.renrilin.rest.requester;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * One request of an {@link IRestRequester}, sent by {@link #execute()}.
 */
public class RestRequest {
    private static final Logger log = LoggerFactory.getLogger(RestRequest.class);
    private static final Gson GSON = new Gson();
    /**
     * Limits the wait for each request's response; the connect timeout is set separately on the
     * client.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(1);

    private final HttpClient client;
    private final Map<String, String> headers;
    private final String method;
    private final String url;
    /**
     * Null means no body is sent.
     */
    private Object body;

    RestRequest(HttpClient client, Map<String, String> headers, String method, String url) {
        this.client = client;
        this.headers = headers;
        this.method = method;
        this.url = url;
    }

    /**
     * @param body an object sent as its JSON form
     */
    public RestRequest body(Object body) {
        this.body = body;
        return this;
    }

    /**
     * Sends the request and waits for the answer.
     *
     * @return the answer, whatever its status
     * @throws RestRequesterException when the URL is malformed, the server can't be reached or trusted, or the
     *         request times out
     */
    public RestResponse execute() throws RestRequesterException {
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, which the catch below
            // wraps.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT);
            headers.forEach(request::header);
            if (body == null) {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                // Added only when there is a body, so a request without one sends no Content-Type.
                request.header("Content-Type", "application/json; charset=UTF-8");
                // The body is serialized when execute runs, so changes made to the object after
                // body() are still sent.
                request.method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
            }
            HttpResponse<String> response = client.send(request.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            log.debug("REST {} {} answered {}", method, url, response.statusCode());
            return new RestResponse(response.statusCode(), response.body());
        } catch (IOException | IllegalArgumentException e) {
            throw new RestRequesterException(method + " " + url + " failed: " + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new RestRequesterException(method + " " + url + " was interrupted", e);
        }
    }
}
