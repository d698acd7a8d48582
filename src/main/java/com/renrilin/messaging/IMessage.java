package com.renrilin.messaging;

import java.io.Serializable;

/**
 * A message the agent exchanges, with its UI or with a peer. Peer messages travel Java-serialized.
 */
public interface IMessage extends Serializable {
}
