/*
 * A checked exception that carries a message together with the lower-level cause of a failed
 * request.
 */
package com.renrilin.rest.requester;

/**
 * A request could not be sent or its answer could not be read; an answer with an error status is not one.
 */
public class RestRequesterException extends Exception {

    public RestRequesterException(String message, Throwable cause) {
        super(message, cause);
    }
}
