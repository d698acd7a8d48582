/*
 * Hosts the local UI's HTTPS endpoint. start() reads keystore and connection details from the
 * dependency-injection bridge, builds a TLS-only connector, registers one servlet per REST path
 * prefix plus a WebSocket endpoint on a single servlet context, and starts the server. All Jetty
 * calls go through the Jetty abstraction, whose server is created lazily and shared by start() and
 * stop(). Each handler is registered only when its associated feature toggle is not disabled.
 */
package com.renrilin.service.ui.http

import com.ixlatra.service.CPService
import com.ixlatra.service.DependencyInjectionBridge
import com.ixlatra.service.authorityAddressFallback.AuthorityAddressFallbacksRestHandler
import com.ixlatra.service.ui.http.LegacyHttpHandler
import com.ixlatra.service.ui.http.messageHandler.AddRestoreRequestMessageHandler
import com.ixlatra.service.ui.http.messageHandler.BackupSetsRestHandler
import com.ixlatra.service.ui.http.rest.ApplicationStatusRestHandler
import com.ixlatra.service.ui.http.rest.AuthTokenRestHandler
import com.ixlatra.service.ui.http.rest.BackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.BackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicBackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.ContentViewEventRestHandler
import com.ixlatra.service.ui.http.rest.CustomDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.DataKeyRestHandler
import com.ixlatra.service.ui.http.rest.DeviceMigrationAuthorizedRestHandler
import com.ixlatra.service.ui.http.rest.DeviceMigrationSelfServiceRestHandler
import com.ixlatra.service.ui.http.rest.GeneralSettingsRestHandler
import com.ixlatra.service.ui.http.rest.LocalArchiveRestHandler
import com.ixlatra.service.ui.http.rest.LogLevelRestHandler
import com.ixlatra.service.ui.http.rest.LogRestHandler
import com.ixlatra.service.ui.http.rest.LoginConfigurationRestHandler
import com.ixlatra.service.ui.http.rest.LoginSetupRestHandler
import com.ixlatra.service.ui.http.rest.ManifestReplaceRestHandler
import com.ixlatra.service.ui.http.rest.MigrationConfigRestHandler
import com.ixlatra.service.ui.http.rest.NetworkStateRestHandler
import com.ixlatra.service.ui.http.rest.PathWritableRestHandler
import com.ixlatra.service.ui.http.rest.PingRestHandler
import com.ixlatra.service.ui.http.rest.PrivatePasswordDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.ReplaceDeviceRestHandler
import com.ixlatra.service.ui.http.rest.ServiceBackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServicePeerConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServiceUIConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsVersionRestHandler
import com.ixlatra.service.ui.ws.WebSocketEndPoint
import com.renrilin.engine.diag.EngineDiagnosticRestHandler
import com.renrilin.featuretoggle.FeatureToggles
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.usersession.WindowsUserSession
import com.renrilin.service.clientcustomization.HomeMessageRestHandler
import com.renrilin.service.clientcustomization.rest.CustomizationRestHandler
import com.renrilin.service.settings.SettingRestHandler
import com.renrilin.service.uiinfo.UIInfoService
import com.renrilin.service.usersession.LogoffWarningRestHandler

import jakarta.servlet.http.HttpServlet

import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.ssl.SslContextFactory

/**
 * Every server, connector, SSL factory and handler registration comes from jetty, so supplying
 * another Jetty replaces all of them.
 */
class JettyServer(
    private val app: CPService,
    private val jetty: Jetty = JettyImpl()
) {
    /**
     * The server is created on first use with THREAD_POOL_CAPACITY passed to createServer; start()
     * and stop() then act on that same instance.
     */
    private val server by lazy { jetty.createServer(THREAD_POOL_CAPACITY) }

    private fun buildServletContextHandler(): ServletContextHandler {
        val auth = app.httpTokenAuthorizer
        val context = jetty.createServletContextHandler()
        addHandler(context, LegacyHttpHandler(app, auth), "/v0/*")
        addHandler(context, CustomizationRestHandler(app, auth), "/v1/ClientCustomization/*")
        addHandler(context, DataKeyRestHandler(app, auth), "/v1/DataKey/*")
        // The data-key handlers for private passwords and custom keys also receive the UI login
        // monitor.
        addHandler(context, PrivatePasswordDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/PrivatePasswordDataKey/*")
        addHandler(context, CustomDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/CustomDataKey/*")
        addHandler(context, BackupSetRestHandler(app, auth), "/v1/BackupSet/*")
        addHandler(context, ServiceBackupConfigRestHandler(app, auth), "/v1/ServiceBackupConfig/*")
        addHandler(context, ServiceUIConfigRestHandler(app, auth), "/v1/ServiceUIConfig/*")
        addHandler(context, GeneralSettingsRestHandler(app, auth), "/v1/GeneralSettings/*")
        addHandler(context, ServicePeerConfigRestHandler(app, auth), "/v1/ServicePeerConfig/*")
        addHandler(context, BackupConfigRestHandler(app, auth), "/v1/BackupConfig/*")
        addHandler(context, SocialNetworkConfigRestHandler(app, auth), "/v1/SocialNetworkConfig/*")
        addHandler(context, SocialNetworkRestHandler(app, auth), "/v1/SocialNetwork/*")
        addHandler(context, WindowsSettingsVersionRestHandler(app, auth), "/v1/WindowsSettingsVersion/*")
        addHandler(context, WindowsSettingsRestoreJobRestHandler(app, auth), "/v1/WindowsSettingsRestoreJob/*")
        addHandler(context, MigrationConfigRestHandler(app, auth), "/v1/MigrationConfig/*")
        addHandler(context, AuthTokenRestHandler(app, auth), "/v1/AuthToken/*")
        addHandler(context, PathWritableRestHandler(app, auth), "/v1/PathWritable/*")
        addHandler(context, LoginSetupRestHandler(app, auth), "/v1/LoginSetup/*")
        addHandler(context, ContentViewEventRestHandler(app, auth), "/v1/ContentViewEvent/*")
        addHandler(context, ReplaceDeviceRestHandler(app, auth), "/v1/ReplaceDevice/*")
        addHandler(context, DeviceMigrationSelfServiceRestHandler(app, auth), "/v1/DeviceMigrationSelfService/*")
        addHandler(context, DeviceMigrationAuthorizedRestHandler(app, auth), "/v1/DeviceMigrationAuthorized/*")
        addHandler(context, LocalArchiveRestHandler(app, auth), "/v1/LocalArchive/*")
        addHandler(context, LoginConfigurationRestHandler(app, auth), "/v1/LoginConfiguration/*")
        addHandler(context, BasicBackupSetRestHandler(app, auth), "/v1/BasicBackupSet/*")
        addHandler(context, BasicRestoreJobRestHandler(app, auth), "/v1/BasicRestoreJob/*")
        addHandler(context, ApplicationStatusRestHandler(app, auth), "/v1/ApplicationStatus/*")
        addHandler(context, HomeMessageRestHandler(app, auth), "/v1/HomeMessage/*")
        addHandler(context, SettingRestHandler(app, auth), "/v1/Setting/*")
        addHandler(context, BackupSetsRestHandler(app, auth), "/v1/BackupSets/*")
        addHandler(context, AddRestoreRequestMessageHandler(app, auth), "/v1/AddRestore/*")
        addHandler(context, PingRestHandler(app, auth), "/v1/Ping/*")
        // logging
        addHandler(context, LogRestHandler(app, auth), "/v1/Log/*")
        addHandler(context, LogLevelRestHandler(app, auth), "/v1/LogLevel/*")
        addHandler(context, NetworkStateRestHandler(app, auth), "/v1/NetworkState/*")
        addHandler(context, ManifestReplaceRestHandler(app, auth), "/v1/ManifestReplace/*")
        addHandler(context, AuthorityAddressFallbacksRestHandler(app, auth), "/v1/AuthorityAddressFallbacks/*")
        // Diagnostics sit outside the /v1 tree, under /diag.
        addHandler(context, EngineDiagnosticRestHandler(app, auth), "/diag/*")
        // The logoff-warning path under /test is registered only when WindowsUserSession.isEnv()
        // returns true.
        if (WindowsUserSession.isEnv()) {
            addHandler(context, LogoffWarningRestHandler(app, auth), "/test/LogoffWarning/*")
        }
        return context
    }

    /**
     * Check feature flag before registering
     */
    private fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String) {
        // Returns early and leaves the path unmapped when FeatureToggles reports the feature
        // associated with the handler's class as disabled; the handler object has already been
        // built by then.
        if (FeatureToggles.isAssociatedFeatureDisabled(handler::class.java, "A handler was not added")) return
        jetty.addHandler(servletContextHandler, handler, path)
    }

    @Throws(Exception::class)
    fun start() {
        log.info("Starting Jetty...")
        // Dependencies are looked up at start time rather than at construction, so the injection
        // bridge must be ready before start() is called.
        val keystoreService = DependencyInjectionBridge.getDependency(KeystoreService::class.java)
        val uiInfoService = DependencyInjectionBridge.getDependency(UIInfoService::class.java)
        val uiConnectionDetails = uiInfoService.uiConnectionDetails
        // The keystore from KeystoreService is read as JKS, so the stored keystore must be in that
        // format.
        val sslContextFactory = jetty.createSslContextServer().also {
            it.keyStore = keystoreService.keystore
            it.setKeyStorePassword(keystoreService.keystorePassword)
            it.setKeyStoreType("JKS")
            // This is a pattern, not a name: only cipher suites starting with TLS_ECDHE, meaning
            // ephemeral elliptic-curve key exchange, are enabled.
            it.setIncludeCipherSuites("TLS_ECDHE.*")
            // Removing SSLv2, SSLv3, TLS 1.0 and TLS 1.1 leaves TLS 1.2 and newer as the only
            // accepted protocols.
            it.setExcludeProtocols("SSLv2", "SSLv3", "TLSv1", "TLSv1.1")
            // Disallows TLS renegotiation on established connections.
            it.setRenegotiationAllowed(false)
        }
        // The connector is bound to the lazily created server and speaks HTTP/1.1 over the SSL
        // factory.
        val sslConnector = jetty.createServerConnector(server, sslContextFactory, HttpVersion.HTTP_1_1.asString(), false)
        // The listening address and port are taken from UIInfoService's connection details.
        sslConnector.host = uiConnectionDetails.address
        sslConnector.port = uiConnectionDetails.port
        // Handlers are built only after the connector exists, and each start() call builds a new
        // set.
        val contextHandler = buildServletContextHandler()
        server.also {
            // Allows a graceful shutdown of up to 5000 ms in stop() before the remaining work is
            // cut off.
            it.stopTimeout = 5000L
            // Replaces any existing connectors with just the TLS one, so there is no plain-HTTP
            // listener.
            it.connectors = arrayOf(sslConnector)
            it.handler = contextHandler
        }
        // WebSocket setup is applied to the context after it is installed as the server handler
        // and before server.start().
        jetty.configureWebSockets(contextHandler, WebSocketEndPoint::class.java)
        // Throws if Jetty cannot start, for example when the port is already taken; the exception
        // propagates to the caller.
        server.start()
        // Logs the host and port actually set on the connector.
        log.info("Jetty {} LISTENING on {}:{}",jetty.getVersion(), sslConnector.host, sslConnector.port)
    }

    @Throws(Exception::class)
    fun stop() {
        log.info("Stopping Jetty...")
        // If start() was never called, this first creates the server through the lazy property and
        // then stops it.
        server.stop()
        log.info("Jetty is NO longer listening")
    }

    companion object {
        private val log = LoggerFactory.getLogger(JettyServer::class.java, "UI:: ")
        /**
         * Passed to createServer as the server's thread-pool capacity.
         */
        private const val THREAD_POOL_CAPACITY = 10
    }
}
