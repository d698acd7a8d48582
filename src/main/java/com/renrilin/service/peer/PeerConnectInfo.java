/*
 * An immutable pair of a peer's guid and its host:port string, whose toString prints both. It has
 * no getters or equals, so instances compare by identity.
 */
package com.renrilin.service.peer;

/**
 * Where a peer is reached: its guid and its {@code host:port}.
 */
public class PeerConnectInfo {
    private final long guid;
    private final String fullAddress;

    public PeerConnectInfo(long guid, String fullAddress) {
        this.guid = guid;
        this.fullAddress = fullAddress;
    }

    @Override
    public String toString() {
        return "PeerConnectInfo[" + guid + ", " + fullAddress + "]";
    }
}
