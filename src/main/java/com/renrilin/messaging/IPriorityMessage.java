package com.renrilin.messaging;

/**
 * Marks a message to be taken ahead of the ordinary ones waiting with it.
 */
public interface IPriorityMessage extends IMessage {
}
