/*
 * Declares what a peer connection offers: a liveness check, a logged-in flag, one-way sends, and
 * request-answer exchanges whose futures fail when the connection drops.
 */
package com.renrilin.messaging;

import java.util.concurrent.CompletableFuture;

/**
 * One live connection to a peer.
 */
public interface ISession {

    /**
     * Reports the state at the moment of the call; the connection can drop right after.
     */
    boolean isConnected();

    /**
     * Marks whether the peer accepted our login on this connection.
     */
    void setLoggedIn(boolean loggedIn);

    /**
     * Sends a message that expects no answer.
     */
    void sendMessage(IMessage message) throws MessageException;

    /**
     * Sends a request; the future completes with the peer's answer to it, or exceptionally with a
     * {@link MessageException} when the connection drops first. Cancelling the future forgets the request.
     */
    CompletableFuture<IMessage> request(IMessage message) throws MessageException;
}
