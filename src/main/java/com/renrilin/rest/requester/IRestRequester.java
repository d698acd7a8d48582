/*
 * Each method returns an unsent request for the given path, and execute on that request sends it.
 */
package com.renrilin.rest.requester;

/**
 * Sends JSON requests to one server. The path of each request is appended to the requester's URL prefix.
 */
public interface IRestRequester {

    RestRequest get(String path);

    RestRequest post(String path);

    RestRequest put(String path);
}
