/*
 * Holds an immutable host and port pair and prints it as the address, a colon and the port, with
 * the address exactly as given.
 */
package com.renrilin.peer;

/**
 * Where a peer can be reached: a host name or address and a TCP port.
 */
public class PeerLocation {
    private final String address;
    private final int port;

    public PeerLocation(final String address, final int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}
