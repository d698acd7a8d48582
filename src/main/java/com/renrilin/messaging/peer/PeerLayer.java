/*
 * Tracks the open PeerSessions, whether dialed through connect or accepted by a daemon thread
 * after listen, and holds the handler those sessions pass unsolicited messages to. A session is
 * listed by add and unlists itself through remove when it closes. The server socket set by listen
 * decides the port reported for login, and close shuts that socket before closing every session.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.PeerLocation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The peer layer over TCP (see {@link PeerSession} for the frames). It dials out, and listens for peers once
 * {@link #listen} is called.
 */
public class PeerLayer implements IPeerLayer {
    private static final Logger log = LoggerFactory.getLogger(PeerLayer.class, "PEER:: ");

    /**
     * Copy-on-write, so close can iterate while each closing session removes itself, and reader
     * threads can remove concurrently without a lock.
     */
    private final List<PeerSession> sessions = new CopyOnWriteArrayList<>();
    /**
     * Volatile because session reader threads read it for every unsolicited message while another
     * thread may replace it.
     */
    private volatile IMessageHandler messageHandler;
    /**
     * Null until listen runs, so the login port is 0 until then.
     */
    private volatile ServerSocket serverSocket;

    @Override
    public int getPortForLoginMessage() {
        final ServerSocket server = serverSocket;
        return server == null ? 0 : server.getLocalPort();
    }

    @Override
    public RemotePeer connect(final PeerLocation location, final long timeoutMillis) throws IOException {
        final Socket socket = new Socket();
        try {
            // Socket.connect takes an int, so a longer timeout is capped at Integer.MAX_VALUE; a
            // timeout of 0 waits without limit.
            socket.connect(new InetSocketAddress(location.getAddress(), location.getPort()), (int) Math.min(timeoutMillis, Integer.MAX_VALUE));
            return add(socket, location).getPeer();
        } catch (final IOException e) {
            // This also covers failures inside add, such as getting the socket's streams, so a
            // failed connect never leaves the socket open.
            socket.close();
            throw e;
        }
    }

    /**
     * Takes peer connections on {@code address}:{@code port} (port 0 picks a free one) and returns the port.
     */
    public int listen(final String address, final int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
        // Set before the acceptor starts, so getPortForLoginMessage already reports the bound port
        // when listen returns.
        serverSocket = server;
        final Thread acceptor = new Thread(() -> accept(server), "peer-listen-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        log.info("Listening for peers on {}", server.getLocalSocketAddress());
        return server.getLocalPort();
    }

    private void accept(final ServerSocket server) {
        // Runs until close shuts the server socket; that makes accept throw and ends the loop.
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                try {
                    // An accepted peer is located by its remote address and the source port it
                    // connected from.
                    add(socket, new PeerLocation(socket.getInetAddress().getHostAddress(), socket.getPort()));
                } catch (final IOException e) {
                    log.warn("Unable to take connection from {}", socket.getRemoteSocketAddress(), e);
                    socket.close();
                }
            } catch (final IOException e) {
                // Once the socket is closed, the exception is the expected end of the loop and is
                // not logged.
                if (!server.isClosed()) {
                    log.warn("Unable to accept a peer connection", e);
                }
            }
        }
    }

    private PeerSession add(final Socket socket, final PeerLocation location) throws IOException {
        final PeerSession session = new PeerSession(this, socket, location);
        sessions.add(session);
        // The peer may have hung up before the session was listed.
        if (!session.isConnected()) {
            sessions.remove(session);
        }
        // Returned even when it has been unlisted; its peer then reports that it is not connected.
        return session;
    }

    void remove(final PeerSession session) {
        sessions.remove(session);
    }

    IMessageHandler getMessageHandler() {
        return messageHandler;
    }

    @Override
    public void setMessageHandler(final IMessageHandler handler) {
        this.messageHandler = handler;
    }

    @Override
    public void close() {
        final ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (final IOException e) {
                log.debug("Closing listener: {}", e.toString());
            }
        }
        // Each session unlists itself during this iteration, which the copy-on-write snapshot
        // allows.
        sessions.forEach(PeerSession::close);
    }
}
