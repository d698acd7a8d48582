/*
 * A checked exception, so callers of retrieveSettingsFromAuthority must handle it. Its only
 * constructor takes a message and a cause.
 */
package com.renrilin.service.settings;

/**
 * The settings could not be had from the authority.
 */
public class SettingsNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public SettingsNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
