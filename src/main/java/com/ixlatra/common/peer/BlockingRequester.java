/*
 * Sends one request over a remote peer's session and blocks for the answer, up to a wait that can
 * be set. Each sendAndBlock stores how it ended in a volatile result that getResult reads back. It
 * also reports the request's simple class name, that outcome and the elapsed milliseconds to the
 * telemeter. A wait that fails or runs out has its pending answer cancelled and returns null; the
 * caller tells a timeout from a disconnect through getResult.
 */
package com.ixlatra.common.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends one request to a peer and waits for the peer's answer to it.
 */
public class BlockingRequester<Q extends IMessage, R extends IMessage> {
    private static final Logger log = LoggerFactory.getLogger(BlockingRequester.class, "PEER:: ");
    private static final long DEFAULT_WAIT_TIME_MILLIS = 30_000L;

    /** How the last {@link #sendAndBlock()} ended. */
    public enum Result {
        SUCCESS, TIMEOUT, DISCONNECT
    }

    private final RemotePeer peer;
    private final Q request;
    private final MessageHandlingTelemeter telemeter;
    private long waitTimeMillis = DEFAULT_WAIT_TIME_MILLIS;
    /**
     * Volatile so that another thread calling getResult sees the outcome of the last send.
     */
    private volatile Result result;

    public BlockingRequester(final RemotePeer peer, final Q request, final MessageHandlingTelemeter telemeter) {
        this.peer = peer;
        this.request = request;
        this.telemeter = telemeter;
    }

    /**
     * How long {@link #sendAndBlock()} waits for the answer; 30 s unless set.
     */
    public BlockingRequester<Q, R> setWaitTime(final long waitTimeMillis) {
        this.waitTimeMillis = waitTimeMillis;
        return this;
    }

    /**
     * Sends the request and waits for its answer.
     *
     * @return the answer, or null when none came in the wait time ({@link Result#TIMEOUT}) or the peer is not
     *         connected or dropped the connection first ({@link Result#DISCONNECT})
     */
    @SuppressWarnings("unchecked")
    public R sendAndBlock() {
        final long start = System.currentTimeMillis();
        CompletableFuture<IMessage> answer = null;
        try {
            // A null peer and a peer without a session both end as DISCONNECT, through the
            // MessageException thrown below.
            final ISession session = peer == null ? null : peer.getSession();
            if (session == null) {
                throw new MessageException("No session with " + peer);
            }
            answer = session.request(request);
            // The cast is unchecked under erasure, so an answer of another type passes here and
            // fails only where the caller assigns it.
            final R response = (R) answer.get(waitTimeMillis, TimeUnit.MILLISECONDS);
            result = Result.SUCCESS;
            return response;
        } catch (final MessageException | ExecutionException e) {
            log.info("No answer to {}: {}", request.getClass().getSimpleName(), e.getMessage());
            result = Result.DISCONNECT;
        } catch (final TimeoutException e) {
            result = Result.TIMEOUT;
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            result = Result.TIMEOUT;
        } finally {
            // Runs for every outcome, after the return in the try as well, so the telemeter also
            // sees SUCCESS; only a wait that did not succeed has its pending answer cancelled.
            if (answer != null && result != Result.SUCCESS) {
                answer.cancel(false);
            }
            telemeter.record(request.getClass().getSimpleName(), String.valueOf(result), System.currentTimeMillis() - start);
        }
        return null;
    }

    /**
     * How the last {@link #sendAndBlock()} ended; null before it was called.
     */
    public Result getResult() {
        return result;
    }
}
