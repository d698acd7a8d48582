/*
 * Base for UI requests that are carried as JSON. toJson writes the subclass's fields through
 * RestJsonBuilder, so enums appear by their names. The session travels beside the message in
 * memory only.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IMessage;

/**
 * A request from the UI that arrives as JSON: its fields are the JSON properties.
 */
public abstract class JsonRequestMessage implements IMessage {
    private static final long serialVersionUID = 1L;

    /** Where the request came from, e.g. an {@code HttpSession}; not part of the JSON. */
    private transient Object session;

    public Object getSession() {
        return session;
    }

    /**
     * The field is transient, so neither Java serialization nor Gson, which skips transient fields
     * by default, writes it or reads it back.
     */
    public void setSession(final Object session) {
        this.session = session;
    }

    /** The message as JSON. */
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ";
    }
}
