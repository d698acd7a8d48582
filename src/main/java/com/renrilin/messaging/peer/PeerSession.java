/*
 * Runs one peer connection. Callers serialize messages into length-prefixed frames, written while
 * holding the output stream's lock. A daemon reader thread parses incoming frames, completes the
 * pending future of each answer, and passes every other message to the layer's handler, writing
 * back the handler's answer. All ids come from one counter that starts at 1, so 0 can mark a frame
 * that answers nothing. close can be reached from a failed write, from the reader's exit or from
 * the layer, and takes effect once: it shuts the socket, fails every pending request and unlists
 * the session.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.peer.PeerLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection to a peer. Each frame is an int length (of what follows), the frame's id, the id of the
 * frame it answers (0 when it answers none) and the Java-serialized message. A reader thread hands answers to
 * the request waiting on them and every other message to the layer's {@link IMessageHandler}.
 */
final class PeerSession implements ISession {
    private static final Logger log = LoggerFactory.getLogger(PeerSession.class, "PEER:: ");
    /**
     * Covers the two longs after the length: a 300-byte body gives a length of 16 + 300 = 316, and
     * 320 bytes on the wire counting the int itself.
     */
    private static final int HEADER_BYTES = 2 * Long.BYTES;
    /** Only the product's own classes and the JDK's may come off the wire. */
    private static final ObjectInputFilter WIRE_CLASSES =
        ObjectInputFilter.Config.createFilter("com.ixlatra.**;com.renrilin.**;java.**;!*");

    private final PeerLayer layer;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final RemotePeer peer;
    /**
     * Shared by requests, one-way sends and answers, so every frame this side sends has a distinct
     * nonzero id.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Futures of requests still waiting, keyed by request id; an entry leaves when its future
     * completes, fails or is cancelled.
     */
    private final Map<Long, CompletableFuture<IMessage>> pending = new ConcurrentHashMap<>();
    private volatile boolean connected = true;
    private volatile boolean loggedIn;

    PeerSession(final PeerLayer layer, final Socket socket, final PeerLocation location) throws IOException {
        this.layer = layer;
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
        this.peer = new RemotePeer(location, this);
        // The reader starts inside the constructor, so it may close the session before the layer
        // has listed it, which is the case PeerLayer.add checks for.
        final Thread reader = new Thread(this::readLoop, "peer-reader-" + peer.getPrimaryLocation());
        reader.setDaemon(true);
        reader.start();
    }

    RemotePeer getPeer() {
        return peer;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public void sendMessage(final IMessage message) throws MessageException {
        write(nextId.getAndIncrement(), 0, message);
    }

    @Override
    public CompletableFuture<IMessage> request(final IMessage message) throws MessageException {
        final long id = nextId.getAndIncrement();
        final CompletableFuture<IMessage> answer = new CompletableFuture<>();
        // Registered before writing, so an answer that arrives before write returns still finds
        // its future.
        pending.put(id, answer);
        answer.whenComplete((m, t) -> pending.remove(id));
        try {
            write(id, 0, message);
        } catch (final MessageException e) {
            // A serialization failure leaves the session open and the future uncompleted, so the
            // entry is removed here; a send failure has already failed the future through close.
            pending.remove(id);
            throw e;
        }
        return answer;
    }

    private void write(final long id, final long inReplyTo, final IMessage message) throws MessageException {
        if (!connected) {
            throw new MessageException("Not connected to " + peer.getPrimaryLocation());
        }
        final byte[] body;
        try {
            // The whole message is serialized first, because the frame's length must be written
            // before the body.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(message);
            }
            body = bytes.toByteArray();
        } catch (final IOException e) {
            throw new MessageException("Unable to serialize " + message.getClass().getName(), e);
        }
        try {
            // Holding one lock per frame keeps frames from caller threads and answers from the
            // reader thread from interleaving on the stream.
            synchronized (out) {
                out.writeInt(HEADER_BYTES + body.length);
                out.writeLong(id);
                out.writeLong(inReplyTo);
                out.write(body);
                out.flush();
            }
        } catch (final IOException e) {
            // A failed write closes the connection, which fails every pending request, this one
            // included.
            close();
            throw new MessageException("Unable to send to " + peer.getPrimaryLocation(), e);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                // Blocks until a frame arrives; end of stream or a closed socket throws here and
                // ends the loop.
                final int length = in.readInt();
                final long id = in.readLong();
                final long inReplyTo = in.readLong();
                final byte[] body = new byte[length - HEADER_BYTES];
                in.readFully(body);
                final IMessage message = read(body);
                if (message instanceof PeerMessage peerMessage) {
                    peerMessage.setRemotePeer(peer);
                }
                if (inReplyTo != 0) {
                    final CompletableFuture<IMessage> answer = pending.get(inReplyTo);
                    // Null when the request was cancelled or has already completed or failed.
                    if (answer != null) {
                        answer.complete(message);
                    } else {
                        log.debug("Dropping late answer {} from {}", message.getClass().getSimpleName(), peer.getPrimaryLocation());
                    }
                } else {
                    // Runs on this thread, so no further frame is read until the handler returns.
                    handle(id, message);
                }
            }
        } catch (final Exception e) {
            // The peer hung up, or sent a frame that is no message of ours.
            if (connected) {
                log.info("Connection to {} ended: {}", peer.getPrimaryLocation(), e.toString());
            }
        } finally {
            // Whatever ended the loop, pending requests fail and the session unlists itself.
            close();
        }
    }

    private static IMessage read(final byte[] body) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body))) {
            // A class outside the filter's patterns makes readObject throw, which ends the
            // connection.
            ois.setObjectInputFilter(WIRE_CLASSES);
            // A body that is not an IMessage throws ClassCastException, which also ends the
            // connection.
            return (IMessage) ois.readObject();
        }
    }

    private void handle(final long id, final IMessage message) {
        final IMessageHandler handler = layer.getMessageHandler();
        if (handler == null) {
            log.info("No handler, dropping {} from {}", message.getClass().getSimpleName(), peer.getPrimaryLocation());
            return;
        }
        try {
            final IMessage answer = handler.handle(peer, message);
            if (answer != null) {
                // The answer frame carries the incoming frame's id, so the peer's reader can
                // complete its request.
                write(nextId.getAndIncrement(), id, answer);
            }
        } catch (final Exception e) {
            log.warn("Unable to handle {} from {}", message.getClass().getSimpleName(), peer.getPrimaryLocation(), e);
        }
    }

    void close() {
        // Repeated calls do nothing, since a failed write, the reader's finally and the layer can
        // all call this method.
        if (!connected) {
            return;
        }
        // Cleared before the socket closes, so the exception the reader gets from that close is
        // not logged.
        connected = false;
        try {
            socket.close();
        } catch (final IOException e) {
            log.debug("Closing {}: {}", peer.getPrimaryLocation(), e.toString());
        }
        final MessageException disconnected = new MessageException("Disconnected from " + peer.getPrimaryLocation());
        // Waiting callers get a MessageException instead of waiting forever.
        pending.values().forEach(answer -> answer.completeExceptionally(disconnected));
        layer.remove(this);
    }

    @Override
    public String toString() {
        return "PeerSession[connected=" + connected + ", loggedIn=" + loggedIn + "]";
    }
}
