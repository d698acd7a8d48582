/*
 * A fixed-guid alert for a duplicate identity; every instance of it equals every other.
 */
package com.ixlatra.common.alert;

/**
 * The authority saw another device log in with this device's identity.
 */
public class DuplicateIdentityAlert extends Alert {
    private static final long serialVersionUID = 1L;

    public static final String GUID = "duplicate-identity";

    public DuplicateIdentityAlert() {
        super(GUID);
    }
}
