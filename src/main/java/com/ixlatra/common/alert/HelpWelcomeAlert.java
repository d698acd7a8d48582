/*
 * A fixed-guid welcome alert; all its instances are equal, so a set holds at most one.
 */
package com.ixlatra.common.alert;

/**
 * Welcomes a user after their first manual login.
 */
public class HelpWelcomeAlert extends Alert {
    private static final long serialVersionUID = 1L;

    public static final String GUID = "help-welcome";

    public HelpWelcomeAlert() {
        super(GUID);
    }
}
