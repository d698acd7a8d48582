/*
 * Serializable description of one computer. Its guid, name, serial number, listening address and
 * storage node are fixed at construction, while the public address and the connection flag change
 * later. getFullAddress and toString combine these fields for display.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * A computer in the social network: a device, or the authority itself.
 */
public class Computer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long guid;
    private final String name;
    private final String serialNumber;
    private final String address;
    private final int port;
    private final Long nodeGuid;
    /**
     * Not final and set after construction; it is serialized with the other fields and left out of
     * toString while null.
     */
    private String publicAddress;
    /**
     * Transient, so a deserialized copy always starts disconnected; volatile, so a flag set by one
     * thread is seen by readers on other threads.
     */
    private transient volatile boolean connected;

    /**
     * @param nodeGuid the guid of the storage node the computer sits on, or null when it sits on none
     */
    public Computer(final long guid, final String name, final String serialNumber, final String address, final int port,
                    final Long nodeGuid) {
        this.guid = guid;
        this.name = name;
        this.serialNumber = serialNumber;
        this.address = address;
        this.port = port;
        this.nodeGuid = nodeGuid;
    }

    public long getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAddress() {
        return address;
    }

    /** Address and port, as {@code host:port}. */
    public String getFullAddress() {
        // There is no null check here: a null address with port 4282 gives "null:4282".
        return address + ":" + port;
    }

    public Long getNodeGuid() {
        return nodeGuid;
    }

    /** The address the authority sees this computer connect from. */
    public void setPublicAddress(final String publicAddress) {
        this.publicAddress = publicAddress;
    }

    /** Whether this computer holds a connection to it now; set by whoever makes or loses the connection. */
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return "Computer[" + guid + ", " + name + ", " + getFullAddress() + (publicAddress == null ? "" : ", public=" + publicAddress) + "]";
    }
}
