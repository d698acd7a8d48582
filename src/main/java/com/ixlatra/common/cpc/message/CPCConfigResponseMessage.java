/*
 * Pairs a config date with an optional config XML in an immutable response that inherits its
 * base's error set.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a stored config: the date it now holds, and with {@code CONFLICTING_CONFIG} also
 * its newer config XML.
 */
public class CPCConfigResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null.
     */
    private final Long configDate;
    private final String configXml;

    public CPCConfigResponseMessage(final Long configDate, final String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public Long getConfigDate() {
        return configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public String toString() {
        // Prints only the XML's length, 0 when it is null, so the log shows the config's size and
        // not its content.
        return super.toString() + ", configDate=" + configDate + ", configXml=" + (configXml == null ? 0 : configXml.length()) + " chars]";
    }
}
