/*
 * Keeps a set of error enums that decides success and that toString prints for subclasses to
 * extend.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.peer.PeerMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * An answer from the authority; it succeeded when it carries no error.
 */
public abstract class CPCResponseMessage extends PeerMessage {
    private static final long serialVersionUID = 1L;

    /**
     * Any enum type can go in; adding the same constant twice keeps one.
     */
    private final Set<Enum<?>> errors = new HashSet<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /**
     * The errors, as a mutable set of this message's own.
     */
    public Set<Enum<?>> errorSet() {
        return errors;
    }

    public boolean contains(final Enum<?> error) {
        return errors.contains(error);
    }

    @Override
    public String toString() {
        // Leaves the bracket open so that subclasses append their fields and close it.
        return getClass().getSimpleName() + "[errors=" + errors;
    }
}
