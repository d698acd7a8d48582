/*
 * Builds a PeerLayer without calling listen, so the port it reports for login stays 0.
 */
package com.renrilin.messaging.peer;

/**
 * Makes the agent's peer layer. The agent only dials out (to the authority), so the layer listens on no port.
 */
public class ClientPeerLayerFactory {

    public IPeerLayer createPeerLayer() {
        return new PeerLayer();
    }
}
