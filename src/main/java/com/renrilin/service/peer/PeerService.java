/*
 * A Guava idle service that owns a single peer layer for the universal tier. The layer is created
 * in the constructor rather than in startUp, so it exists as soon as the service is injected. It
 * is closed only in shutDown, and getPeerLayer always hands out that same instance.
 * getLocalAddress reports this host's address.
 */
package com.renrilin.service.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The universal tier's peer layer: made with the service, so that a login can use it while the tier starts; closed at stop. */
public class PeerService extends AbstractIdleService implements IUniversalService {
    private static final Logger log = LoggerFactory.getLogger(PeerService.class, "PEER:: ");

    private final IPeerLayer peerLayer;

    @Inject
    public PeerService(ClientPeerLayerFactory peerLayerFactory) {
        this.peerLayer = peerLayerFactory.createPeerLayer();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
        peerLayer.close();
    }

    public IPeerLayer getPeerLayer() {
        return peerLayer;
    }

    /** This device's address, as the login message reports it. */
    public String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to find the local address", e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
