/*
 * Wraps a config date, its XML and a path-set override flag in an immutable message, with getters
 * for the first two.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.peer.PeerMessage;

/**
 * Hands the authority this computer's config (its XML and date); {@code forceUpdatePathSet} overrides the
 * authority's lock on the backup path set.
 */
public class CPCStoreConfigMessage extends PeerMessage {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it may be null.
     */
    private final Long configDateMs;
    private final String configXml;
    private final boolean forceUpdatePathSet;

    public CPCStoreConfigMessage(final Long configDateMs, final String configXml, final boolean forceUpdatePathSet) {
        this.configDateMs = configDateMs;
        this.configXml = configXml;
        this.forceUpdatePathSet = forceUpdatePathSet;
    }

    public Long getConfigDateMs() {
        return configDateMs;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public String toString() {
        // Prints only the XML's length, 0 when it is null, beside the date and the flag.
        return "CPCStoreConfigMessage[configDateMs=" + configDateMs + ", configXml=" + (configXml == null ? 0 : configXml.length())
            + " chars, forceUpdatePathSet=" + forceUpdatePathSet + "]";
    }
}
