package com.renrilin.messaging.peer;

import com.renrilin.peer.PeerLocation;

import java.io.IOException;

/**
 * The agent's connections to its peers.
 */
public interface IPeerLayer {

    /**
     * The port this computer takes peer connections on, as the login message tells the authority; 0 when it
     * takes none.
     */
    int getPortForLoginMessage();

    /**
     * Opens a connection to the peer at {@code location}, waiting at most {@code timeoutMillis} for it.
     */
    RemotePeer connect(PeerLocation location, long timeoutMillis) throws IOException;

    /**
     * Sets who takes the messages peers send on their own (see {@link IMessageHandler}); null drops them.
     */
    void setMessageHandler(IMessageHandler handler);

    /**
     * Closes every connection, and the listening socket if there is one.
     */
    void close();
}
