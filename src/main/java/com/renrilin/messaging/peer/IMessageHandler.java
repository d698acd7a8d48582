package com.renrilin.messaging.peer;

import com.renrilin.messaging.IMessage;

/**
 * Takes the messages a peer sends on its own, that is every incoming message that is not the answer to one of
 * our requests (a login response the authority pushes, or, on the authority's side, a request).
 */
@FunctionalInterface
public interface IMessageHandler {

    /**
     * Runs on the connection's reader thread, so it must not wait for another answer from the same peer.
     *
     * @return the answer to send back to {@code from}, or null to send none
     */
    IMessage handle(RemotePeer from, IMessage message) throws Exception;
}
