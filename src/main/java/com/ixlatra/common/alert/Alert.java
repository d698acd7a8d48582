/*
 * Base class for UI alerts. Identity is the concrete class plus its guid, so alerts of one
 * subclass collapse to a single entry in sets and maps.
 */
package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * Something the UI shows the user until it goes away; an alert of a kind has that kind's fixed guid,
 * so there is at most one of each.
 */
public abstract class Alert implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String guid;

    protected Alert(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public boolean equals(Object other) {
        // Compares with getClass rather than instanceof, so two different subclasses never compare
        // equal, even with matching guids.
        return other != null && other.getClass() == getClass() && ((Alert) other).guid.equals(guid);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
