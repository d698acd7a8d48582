/*
 * Declares the steps for assembling the UI's HTTPS server. These are a server with a bounded
 * thread pool, a servlet context that gets servlets and a WebSocket endpoint, a server-side SSL
 * context factory, and a TLS connector built with that factory. getVersion reports the server
 * library's version.
 */
package com.renrilin.service.ui.http

import com.ixlatra.service.ui.ws.WebSocketEndPoint
import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.ssl.SslContextFactory

/**
 * Builds the pieces of the UI server; JettyServer puts them together.
 */
interface Jetty {
    /** A server whose thread pool holds at most [threadPoolCapacity] threads. */
    fun createServer(threadPoolCapacity: Int): Server

    /**
     * Gives the context that addHandler and configureWebSockets then fill.
     */
    fun createServletContextHandler(): ServletContextHandler

    /** Serves [path], a servlet mapping, with [handler]. */
    fun addHandler(context: ServletContextHandler, handler: HttpServlet, path: String)

    fun createSslContextServer(): SslContextFactory.Server

    /**
     * A TLS connector of [server] that carries [nextProtocol] (e.g. "HTTP/1.1") inside TLS. With
     * [sniHostCheck] a request whose host does not match the certificate is refused.
     */
    fun createServerConnector(
        server: Server,
        sslContextFactory: SslContextFactory.Server,
        nextProtocol: String,
        sniHostCheck: Boolean
    ): ServerConnector

    /** Adds the WebSocket [endpoint] to [context], at [WebSocketEndPoint.PATH]. */
    fun configureWebSockets(context: ServletContextHandler, endpoint: Class<out WebSocketEndPoint>)

    /**
     * The version string of the server library in use.
     */
    fun getVersion(): String
}
