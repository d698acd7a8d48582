/*
 * Keeps a process-wide set of open WebSocket sessions and writes text to all of them. The open,
 * close and error events add or drop a connection's session. The set is static, so every endpoint
 * instance and broadcast share it. isAuthorized is a static check for the upgrade request, made
 * before any socket exists.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.UIController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * The UI's WebSocket at {@link #PATH}: the channel the agent pushes messages to every connected UI on.
 * A connection is opened only with a valid token, as the REST handlers ask.
 */
@WebSocket
public class WebSocketEndPoint {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class, "UI:: ");

    public static final String PATH = "/ws";

    /**
     * A concurrent set, because events and broadcasts run on different threads. Iterating it never
     * throws ConcurrentModificationException while sessions come and go.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    /** Whether an upgrade request may open a WebSocket. */
    public static boolean isAuthorized(final HttpServletRequest request) {
        final UIController ui = DependencyInjectionBridge.getDependency(UIController.class);
        // When HTTP auth is off every upgrade passes; otherwise the token authorizer must accept
        // the request.
        return ui.isHttpAuthDisabled() || ui.getHttpTokenAuthorizer().isAuthorized(request);
    }

    /** Sends the text to every open WebSocket. */
    public static void broadcast(final String text) {
        for (Session session : sessions) {
            // A session can close after the loop reaches it, and isOpen skips those already
            // closed. With Callback.NOOP, sendText neither waits for the write nor reports its
            // outcome.
            if (session.isOpen()) {
                session.sendText(text, Callback.NOOP);
            }
        }
    }

    @OnWebSocketOpen
    public void onOpen(final Session session) {
        sessions.add(session);
        log.info("WebSocket opened from {}, open={}", session.getRemoteSocketAddress(), sessions.size());
    }

    @OnWebSocketClose
    public void onClose(final Session session, final int statusCode, final String reason) {
        sessions.remove(session);
        log.info("WebSocket closed, status={} reason={} open={}", statusCode, reason, sessions.size());
    }

    @OnWebSocketError
    public void onError(final Session session, final Throwable cause) {
        sessions.remove(session);
        log.info("WebSocket error: {}", cause.toString());
    }
}
