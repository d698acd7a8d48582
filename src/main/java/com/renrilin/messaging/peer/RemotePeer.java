/*
 * Pairs a peer's location with its session; the connection state is read live from the session on
 * each call, not stored.
 */
package com.renrilin.messaging.peer;

import com.renrilin.messaging.ISession;
import com.renrilin.peer.PeerLocation;

/**
 * A peer we are connected to: where it is, and the session that talks to it.
 */
public class RemotePeer {
    private final PeerLocation primaryLocation;
    private final ISession session;

    /**
     * Nothing checks the session for null, and isConnected calls it directly.
     */
    public RemotePeer(final PeerLocation primaryLocation, final ISession session) {
        this.primaryLocation = primaryLocation;
        this.session = session;
    }

    public PeerLocation getPrimaryLocation() {
        return primaryLocation;
    }

    public ISession getSession() {
        return session;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public String toString() {
        return "RemotePeer[" + primaryLocation + ", " + session + "]";
    }
}
