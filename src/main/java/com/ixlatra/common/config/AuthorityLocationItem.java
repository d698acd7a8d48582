/*
 * Maps an AuthorityLocation to and from the attributes of one XML element, through its readValue
 * and writeValue overrides.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.ConfigItem;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * The authority location, in XML as attributes:
 * &lt;authority address="host" port="4282" hideAddress="false" registrationKey="..." password="..."/&gt;.
 */
public class AuthorityLocationItem extends ConfigItem<AuthorityLocation> {
    private static final String ADDRESS = "address";
    private static final String PORT = "port";
    private static final String HIDE_ADDRESS = "hideAddress";
    private static final String REGISTRATION_KEY = "registrationKey";
    private static final String PASSWORD = "password";

    public AuthorityLocationItem() {
        super(AuthorityLocation.class);
    }

    @Override
    protected AuthorityLocation readValue(Element element) {
        // A missing attribute reads as an empty string, so a blank port becomes 0; a non-numeric
        // port throws NumberFormatException.
        String port = element.getAttribute(PORT);
        return new AuthorityLocation(element.getAttribute(ADDRESS),
            port.isBlank() ? 0 : Integer.parseInt(port.trim()),
            Boolean.parseBoolean(element.getAttribute(HIDE_ADDRESS)),
            StringUtils.defaultIfEmpty(element.getAttribute(REGISTRATION_KEY), null),
            StringUtils.defaultIfEmpty(element.getAttribute(PASSWORD), null));
    }

    @Override
    protected void writeValue(Element element, AuthorityLocation value) {
        // A null address is written as an empty attribute, which readValue then returns as an
        // empty address.
        element.setAttribute(ADDRESS, StringUtils.defaultString(value.getAddress()));
        element.setAttribute(PORT, Integer.toString(value.getPort()));
        element.setAttribute(HIDE_ADDRESS, Boolean.toString(value.isAddressHidden()));
        // Null credentials are left out of the element entirely, so reading it back yields null
        // again.
        if (value.getRegistrationKey() != null) {
            element.setAttribute(REGISTRATION_KEY, value.getRegistrationKey());
        }
        if (value.getPassword() != null) {
            element.setAttribute(PASSWORD, value.getPassword());
        }
    }
}
