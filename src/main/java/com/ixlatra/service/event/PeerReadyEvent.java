/*
 * Carries the remote peer that logged in and the authority it is connected to, both fixed when the
 * event is built.
 */
package com.ixlatra.service.event;

import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.peer.PeerConnectInfo;

/** Posted when a login leaves the agent connected and logged in to the same authority. */
public class PeerReadyEvent {
    private final RemotePeer peer;
    private final PeerConnectInfo authority;

    public PeerReadyEvent(RemotePeer peer, PeerConnectInfo authority) {
        this.peer = peer;
        this.authority = authority;
    }
}
