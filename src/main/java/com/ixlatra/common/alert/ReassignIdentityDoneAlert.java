/*
 * A fixed-guid alert that the takeover has finished; its guid differs from the offer's, so both
 * alerts can be present together.
 */
package com.ixlatra.common.alert;

/**
 * This device has taken over another device's identity.
 */
public class ReassignIdentityDoneAlert extends Alert {
    private static final long serialVersionUID = 1L;

    public static final String GUID = "reassign-identity-done";

    public ReassignIdentityDoneAlert() {
        super(GUID);
    }
}
