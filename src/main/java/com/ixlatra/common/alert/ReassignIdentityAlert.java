/*
 * A fixed-guid alert offering the identity takeover; any two of its instances are equal.
 */
package com.ixlatra.common.alert;

/**
 * The authority offers to let this device take over another device's identity.
 */
public class ReassignIdentityAlert extends Alert {
    private static final long serialVersionUID = 1L;

    public static final String GUID = "reassign-identity";

    public ReassignIdentityAlert() {
        super(GUID);
    }
}
