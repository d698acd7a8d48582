/*
 * Holds an address and a port as fixed values. UIInfoService builds a new one on each request from
 * its current settings.
 */
package com.renrilin.service.uiinfo;

/** Where the UI server listens. */
public class UIConnectionDetails {
    private final String address;
    private final int port;

    public UIConnectionDetails(final String address, final int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
