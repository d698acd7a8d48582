/*
 * Looks up the agent's texts by key in one bundle, loaded when the class initializes, and formats
 * {0}-style placeholders only when arguments are given.
 */
package com.ixlatra.service;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The agent's localized texts, from the CPText resource bundle; {0}-style arguments are filled in. */
public final class CPText {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ixlatra.service.CPText");

    private CPText() { }

    public static String getString(String key, Object... args) {
        try {
            String text = BUNDLE.getString(key);
            // Without arguments the stored text is returned untouched, so its quotes and braces
            // are never processed by MessageFormat; a key missing from the bundle comes back as
            // the key itself instead of throwing.
            return args.length == 0 ? text : MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
