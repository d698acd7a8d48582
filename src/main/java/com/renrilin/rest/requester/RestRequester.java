/*
 * Turns a method name and a path into a RestRequest. The request shares this requester's client
 * and a copy of its headers, with the prefix joined to the path.
 */
package com.renrilin.rest.requester;

import java.net.http.HttpClient;
import java.util.Map;

/**
 * A requester on one {@link HttpClient}, made by {@link RestRequesterBuilder#build()}.
 */
class RestRequester implements IRestRequester {
    private final HttpClient client;
    private final String urlPrefix;
    private final Map<String, String> headers;

    RestRequester(HttpClient client, String urlPrefix, Map<String, String> headers) {
        this.client = client;
        this.urlPrefix = urlPrefix;
        // The copy keeps later changes to the builder's headers out of this requester's requests.
        // Map.copyOf throws on a null name or value.
        this.headers = Map.copyOf(headers);
    }

    @Override
    public RestRequest get(String path) {
        return request("GET", path);
    }

    @Override
    public RestRequest post(String path) {
        return request("POST", path);
    }

    @Override
    public RestRequest put(String path) {
        return request("PUT", path);
    }

    private RestRequest request(String method, String path) {
        // "https://host/" + "/api" and "https://host" + "/api" both give "https://host/api".
        String url = urlPrefix.endsWith("/") && path.startsWith("/") ? urlPrefix + path.substring(1) : urlPrefix + path;
        return new RestRequest(client, headers, method, url);
    }
}
