/*
 * Holds the single connection to the authority, opened on demand through the peer layer at the
 * address read from the service config each time a connection is needed. connectCPC is
 * synchronized so concurrent callers open at most one connection, while cpc and lastConnectFailure
 * are volatile for the unlocked readers. The last connect failure is kept so getDisconnectedError
 * can turn it into an error. The constructor installs the peer layer's message handler, routing
 * pushed login responses to Authorizer. validateSocialNetwork is a static check that needs no
 * connection.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.io.IOException;
import java.util.Optional;

/**
 * The agent's connection to the authority (the CPC), at the address the service config names
 * ({@code servicePeer.authority}).
 */
public class PeerController {
    private static final Logger log = LoggerFactory.getLogger(PeerController.class, "PEER:: ");

    @PropertyContainer
    public static final class Properties {
        private Properties() { }

        /**
         * In milliseconds; the default of 30000 is thirty seconds.
         */
        @Property(name = "peer.waitForCpcToConnectAndLogin", defaultValue = "30000", requiresRestart = false)
        @PropertyDescription("Milliseconds to wait for the authority to connect and answer a login")
        public static final LongProperty WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = LongProperty.create();
    }

    private final IPeerLayer peerLayer;
    private final IServiceConfig serviceConfig;
    /**
     * Null until the first successful connect, and kept after the link drops, so callers must
     * check isConnected.
     */
    private volatile RemotePeer cpc;
    /**
     * Set by a failed connect and cleared by a successful one.
     */
    private volatile IOException lastConnectFailure;

    /** A login response the authority pushes is applied as a login. */
    public PeerController(IPeerLayer peerLayer, IServiceConfig serviceConfig) {
        this.peerLayer = peerLayer;
        this.serviceConfig = serviceConfig;
        // Every other message type is ignored, and the handler returns null for every message, the
        // pushed login included.
        peerLayer.setMessageHandler((from, message) -> {
            if (message instanceof CPCLoginResponseMessage pushed) {
                Authorizer.forceAuthorize(pushed);
            }
            return null;
        });
    }

    public IPeerLayer getPeerLayer() {
        return peerLayer;
    }

    /** The connection to the authority, or null when there is none. */
    public RemotePeer getCPC() {
        return cpc;
    }

    /**
     * Connects to the authority unless already connected; with {@code reconnect} a dropped connection is made
     * again. Returns null when the authority can't be reached within the wait.
     */
    public synchronized RemotePeer connectCPC(boolean reconnect, long waitMillis) {
        RemotePeer current = cpc;
        // Connected: that peer is returned. Dropped and reconnect false: null, with no attempt.
        // Dropped with reconnect, or never connected: a new attempt below.
        if (current != null && (current.isConnected() || !reconnect)) {
            return current.isConnected() ? current : null;
        }
        AuthorityLocation authority = serviceConfig.getConfig().servicePeer.authority.getValue();
        // A missing or blank address returns null without touching lastConnectFailure.
        if (authority == null || authority.getAddress() == null || authority.getAddress().isBlank()) {
            log.info("No authority address in the config; not connecting.");
            return null;
        }
        try {
            // cpc is replaced only on success; a failed attempt leaves the old, dropped peer in
            // place.
            cpc = peerLayer.connect(new PeerLocation(authority.getAddress(), authority.getPort()), waitMillis);
            lastConnectFailure = null;
            log.info("Connected to the authority at {}", authority.getFullAddress());
            return cpc;
        } catch (IOException e) {
            lastConnectFailure = e;
            log.info("Unable to connect to the authority at {}: {}", authority.getFullAddress(), e.toString());
            return null;
        }
    }

    /** Why the authority is not connected, or null when no attempt failed. */
    public CPErrors.Error getDisconnectedError(long cpcGuid, String fullAddress) {
        IOException failure = lastConnectFailure;
        // An error only when the last attempt failed; no attempt yet, or a config without an
        // address, gives null.
        return failure == null ? null : new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, fullAddress);
    }

    /** Writes the authority connection's state to the log (for a dump). */
    public void log(Logger log) {
        // cpc is read once, so the null check and isConnected see the same peer.
        RemotePeer current = cpc;
        log.info("authority={} connected={} lastConnectFailure={}", serviceConfig.getConfig().servicePeer.authority.getValue(),
            current != null && current.isConnected(), lastConnectFailure);
    }

    /**
     * A social network from the authority is usable when it names at least one user and one computer; after a
     * config sync the config must also hold a backup set.
     */
    public static boolean validateSocialNetwork(CPCSocialNetworkChangedMessage social, Optional<ServiceConfig> config) {
        // A null message, or null or empty user or computer lists, fails.
        if (social == null || social.getUsers() == null || social.getUsers().isEmpty()
                || social.getComputers() == null || social.getComputers().isEmpty()) {
            log.warn("Invalid social network: {}", social);
            return false;
        }
        // An empty Optional skips this check, so only the network is tested.
        if (config.isPresent() && config.get().serviceBackup.backup.backupSets.isEmpty()) {
            log.warn("Invalid config after the social network sync: no backup set");
            return false;
        }
        return true;
    }
}
