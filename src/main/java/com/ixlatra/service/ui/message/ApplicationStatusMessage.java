/*
 * An immutable value: the constructor fills every final field once and the getters only read them
 * back, so an instance built on one thread can be read safely on others. It is an IMessage rather
 * than an IServiceMessage, and its fixed serialVersionUID keeps the serialized form stable while
 * the fields stay the same.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/** The agent's status as the UI shows it before and after a login. */
public class ApplicationStatusMessage implements IMessage {
    private static final long serialVersionUID = 1L;

    private final long guid;
    private final String productVersion;
    private final String buildNumber;
    private final String locale;
    private final boolean authorized;
    private final String osHostname;
    private final String username;
    private final String firstName;
    private final String lastName;

    /**
     * Arguments are stored as given, with no null checks, so any String getter may return null.
     */
    public ApplicationStatusMessage(long guid, String productVersion, String buildNumber, String locale,
                                    boolean authorized, String osHostname, String username, String firstName,
                                    String lastName) {
        this.guid = guid;
        this.productVersion = productVersion;
        this.buildNumber = buildNumber;
        this.locale = locale;
        this.authorized = authorized;
        this.osHostname = osHostname;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public long getGuid() {
        return guid;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getOsHostname() {
        return osHostname;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
