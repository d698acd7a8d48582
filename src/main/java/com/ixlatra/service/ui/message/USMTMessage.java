/*
 * Immutable: the text is fixed when the message is built, and toString shows it between brackets,
 * e.g. USMTMessage[done].
 */
package com.ixlatra.service.ui.message;

/**
 * A line of progress from a running USMT job, pushed to the desktop UI.
 */
public class USMTMessage implements IServiceMessage {
    private static final long serialVersionUID = 1L;

    private final String text;

    public USMTMessage(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "USMTMessage[" + text + "]";
    }
}
