/*
 * Carries the three request fields in an immutable peer message that has no getters and a toString
 * that prints all of them.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.peer.PeerMessage;

/**
 * Asks the authority for its sign-in rules before a login ({@code login} true) or a registration.
 */
public class CPCAuthRulesRequestMessage extends PeerMessage {
    private static final long serialVersionUID = 1L;

    /**
     * True asks for the login rules, false for the registration rules.
     */
    private final boolean login;
    private final String username;
    private final String registrationKey;

    public CPCAuthRulesRequestMessage(final boolean login, final String username, final String registrationKey) {
        this.login = login;
        this.username = username;
        this.registrationKey = registrationKey;
    }

    @Override
    public String toString() {
        // Prints every field as it is, the registration key included.
        return "CPCAuthRulesRequestMessage[login=" + login + ", username=" + username + ", registrationKey=" + registrationKey + "]";
    }
}
