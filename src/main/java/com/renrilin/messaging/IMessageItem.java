package com.renrilin.messaging;

/**
 * A part of a message whose size counts toward the message's size.
 */
public interface IMessageItem {
    /** About how many bytes the item takes in a message. */
    int getMessageItemSizeEstimate();
}
