/*
 * Turns the authority computer into connect info, asking the supplier on each call, so a change to
 * the authority shows at the next call without making a new PeerNetwork.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.function.Supplier;

/**
 * The peers this computer connects to, as the model knows them.
 */
public class PeerNetwork {
    private final Supplier<Computer> authority;

    /**
     * @param authority the authority computer as the social network names it now
     */
    public PeerNetwork(Supplier<Computer> authority) {
        this.authority = authority;
    }

    public PeerConnectInfo getAuthority() {
        // The supplier must not return null, since its guid and address are read at once.
        final Computer cpc = authority.get();
        return new PeerConnectInfo(cpc.getGuid(), cpc.getFullAddress());
    }
}
