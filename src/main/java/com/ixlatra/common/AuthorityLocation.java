/*
 * Carries the authority server's address and port, whether the UI hides that address, and an
 * optional registration key and password for registering this device. getFullAddress joins address
 * and port only when an address is set. toString reports the two credentials just as set or none,
 * so their values never appear in its text.
 */
package com.ixlatra.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the authority server is, and the credentials this device may register itself with there.
 */
public class AuthorityLocation {
    private String address;
    private int port;
    private boolean addressHidden;
    private String registrationKey;
    private String password;

    /**
     * Leaves every field at its Java default: null address, key and password, port 0, and the
     * address shown.
     */
    public AuthorityLocation() {
    }

    public AuthorityLocation(String address, int port, boolean addressHidden, String registrationKey, String password) {
        this.address = address;
        this.port = port;
        this.addressHidden = addressHidden;
        this.registrationKey = registrationKey;
        this.password = password;
    }

    /** The host name or IP address; blank when no authority is configured. */
    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return address:port, or null when there is no address
     */
    public String getFullAddress() {
        // isBlank treats null, empty and whitespace-only text alike, so an address of "  " gives
        // null; address "host" with port 4282 gives "host:4282".
        return StringUtils.isBlank(address) ? null : address + ":" + port;
    }

    /** Whether the UI should keep the address from the user. */
    public boolean isAddressHidden() {
        return addressHidden;
    }

    public void setAddressHidden(boolean addressHidden) {
        this.addressHidden = addressHidden;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    /** The password for registering this device automatically, if one was provided. */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "AuthorityLocation[address=" + address + ", port=" + port + ", addressHidden=" + addressHidden
            + ", registrationKey=" + (StringUtils.isBlank(registrationKey) ? "none" : "set")
            + ", password=" + (StringUtils.isBlank(password) ? "none" : "set") + "]";
    }
}
