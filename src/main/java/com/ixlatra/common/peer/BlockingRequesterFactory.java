/*
 * Makes a new BlockingRequester on each call, passing peer, request and telemeter straight
 * through; it holds no state, so one factory can serve any number of requests.
 */
package com.ixlatra.common.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

/**
 * Makes {@link BlockingRequester}s; tests hand in their own factory to answer without a peer. The requester is
 * raw because callers chain {@code setWaitTime} and then assign it to the answer type they expect.
 */
public class BlockingRequesterFactory {

    @SuppressWarnings("rawtypes")
    public BlockingRequester create(final RemotePeer peer, final IMessage request, final MessageHandlingTelemeter telemeter) {
        return new BlockingRequester<>(peer, request, telemeter);
    }
}
