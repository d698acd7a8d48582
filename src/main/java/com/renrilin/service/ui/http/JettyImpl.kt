/*
 * Builds each UI server piece on Jetty 12's ee10 servlet API. The pieces are a named queued thread
 * pool, a root context without sessions, TLS connectors that each carry their own HTTP
 * configuration, and a WebSocket mapping that checks authorization before making an endpoint.
 * Nothing is kept between calls, and each call returns new objects.
 */
package com.renrilin.service.ui.http

import com.ixlatra.service.ui.ws.WebSocketEndPoint
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool

/** The Jetty 12 (ee10) UI server pieces. */
class JettyImpl : Jetty {
    override fun createServer(threadPoolCapacity: Int): Server {
        // The capacity passed here is the pool's maximum number of threads.
        val threadPool = QueuedThreadPool(threadPoolCapacity)
        // This name is the prefix of the pool's thread names, which makes them easy to spot in
        // thread dumps.
        threadPool.name = "jetty-ui"
        return Server(threadPool)
    }

    override fun createServletContextHandler(): ServletContextHandler =
        ServletContextHandler(ServletContextHandler.NO_SESSIONS).also { it.contextPath = "/" }

    override fun addHandler(context: ServletContextHandler, handler: HttpServlet, path: String) {
        context.addServlet(ServletHolder(handler), path)
    }

    override fun createSslContextServer(): SslContextFactory.Server = SslContextFactory.Server()

    override fun createServerConnector(
        server: Server,
        sslContextFactory: SslContextFactory.Server,
        nextProtocol: String,
        sniHostCheck: Boolean
    ): ServerConnector {
        val httpConfiguration = HttpConfiguration().also {
            // Leaves the server version out of the Server response header.
            it.sendServerVersion = false
            // Arguments: SNI is not required, the host check follows sniHostCheck, no HSTS max age
            // (-1), and no HSTS for subdomains.
            it.addCustomizer(SecureRequestCustomizer(false, sniHostCheck, -1, false))
        }
        // one acceptor and one selector, so that the small thread pool is enough on any machine
        return ServerConnector(
            server, 1, 1,
            SslConnectionFactory(sslContextFactory, nextProtocol),
            HttpConnectionFactory(httpConfiguration)
        )
    }

    override fun configureWebSockets(context: ServletContextHandler, endpoint: Class<out WebSocketEndPoint>) {
        // On each upgrade request, an authorized caller gets a new endpoint from its no-argument
        // constructor, so every connection has its own instance. Otherwise a 401 is sent, and
        // returning null leaves the request without an upgrade.
        JettyWebSocketServletContainerInitializer.configure(context) { _, container ->
            container.addMapping(WebSocketEndPoint.PATH, JettyWebSocketCreator { request, response ->
                if (WebSocketEndPoint.isAuthorized(request.httpServletRequest)) {
                    endpoint.getDeclaredConstructor().newInstance()
                } else {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid token is required")
                    null
                }
            })
        }
    }

    override fun getVersion(): String = Server.getVersion()
}
