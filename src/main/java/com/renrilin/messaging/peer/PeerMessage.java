/*
 * Base for peer messages that records, once a message arrives, which peer sent it.
 */
package com.renrilin.messaging.peer;

import com.renrilin.messaging.IMessage;

/**
 * A message exchanged with a peer; once received it knows which peer sent it.
 */
public abstract class PeerMessage implements IMessage {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is never sent; the session's reader sets it on each received PeerMessage
     * before routing the message.
     */
    private transient RemotePeer remotePeer;

    /**
     * The peer this message came from, or null for a message built here.
     */
    public RemotePeer getRemotePeer() {
        return remotePeer;
    }

    void setRemotePeer(final RemotePeer remotePeer) {
        this.remotePeer = remotePeer;
    }
}
