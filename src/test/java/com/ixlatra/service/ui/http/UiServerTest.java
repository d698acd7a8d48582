/*
 * Starts the UI's HTTPS server the way production does and checks a token-guarded REST handler
 * over a real TLS connection. The test runs in a fixed order. It points the conf path at a temp
 * folder, starts KeystoreService, and creates a token with HttpTokenAuthorizer backed by in-memory
 * storage. It then builds a Jetty server whose SSL factory uses that keystore and mounts
 * PingRestHandler. Finally it calls the server with a JDK HttpClient that trusts only that same
 * keystore. The @AfterEach method undoes the server start and the system property change.
 */
package com.ixlatra.service.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.rest.PingRestHandler;
import com.lorbetec.service.AgentPaths;
import com.renrilin.service.ui.http.Jetty;
import com.renrilin.service.ui.http.JettyImpl;
import com.renrilin.service.ui.http.KeystoreService;
import com.renrilin.service.uiinfo.UIInfoService;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The UI server as JettyServer sets it up: TLS only on loopback, with the KeystoreService certificate. */
class UiServerTest {
    @TempDir
    Path tmp;

    /**
     * Kept in a field so stop() can shut the server down even when an assertion fails partway
     * through the test.
     */
    private Server server;
    /**
     * Holds the value c42.app.conf.path had before the test, so stop() can put it back afterwards.
     */
    private String savedConfPath;

    /** The UDB part the token store keeps its tokens in, in memory. */
    static final class MemoryStorage implements AuthTokenStore.Storage {
        final Map<String, String> values = new HashMap<>();

        @Override
        public Optional<String> getPropertyString(String key) {
            // An absent key gives an empty Optional, never null, so the store sees a fresh map as
            // empty.
            return Optional.ofNullable(values.get(key));
        }

        @Override
        public void setPropertyString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void removeProperty(String key) {
            values.remove(key);
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        // A null saved value means the property was unset before the test, so it is cleared rather
        // than set to null, which System.setProperty would reject.
        if (savedConfPath == null) {
            System.clearProperty("c42.app.conf.path");
        } else {
            System.setProperty("c42.app.conf.path", savedConfPath);
        }
    }

    @Test
    void baseHandlerNeedsATokenAndAnswers405ToUnsupportedMethods() throws Exception {
        savedConfPath = System.getProperty("c42.app.conf.path");
        // Must happen before any AgentPaths is built, because AgentPaths reads its conf directory
        // from this property.
        System.setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
        KeystoreService keystoreService = new KeystoreService(new AgentPaths());
        // awaitRunning blocks until the service has started, so getKeystore below returns a loaded
        // keystore.
        keystoreService.startAsync().awaitRunning();

        HttpTokenAuthorizer authorizer = new HttpTokenAuthorizer(new AuthTokenStore(100, MemoryStorage::new));
        authorizer.start(false);
        // The token value is sent below both in the Authorization header and as a query parameter.
        String token = authorizer.createToken().getValue();

        Jetty jetty = new JettyImpl();
        server = jetty.createServer(10);
        SslContextFactory.Server ssl = jetty.createSslContextServer();
        ssl.setKeyStore(keystoreService.getKeystore());
        ssl.setKeyStorePassword(keystoreService.getKeystorePassword());
        ssl.setKeyStoreType("JKS");
        // Only ECDHE suites are allowed and SSLv2 through TLSv1.1 are excluded, with renegotiation
        // off, so the client must negotiate TLS 1.2 or later.
        ssl.setIncludeCipherSuites("TLS_ECDHE.*");
        ssl.setExcludeProtocols("SSLv2", "SSLv3", "TLSv1", "TLSv1.1");
        ssl.setRenegotiationAllowed(false);
        ServerConnector connector = jetty.createServerConnector(server, ssl, "HTTP/1.1", false);
        connector.setHost(new UIInfoService().getUiConnectionDetails().getAddress());
        // Port 0 lets the OS choose a free port; after server.start() the real port is read back
        // with getLocalPort.
        connector.setPort(0);
        ServletContextHandler context = jetty.createServletContextHandler();
        jetty.addHandler(context, new PingRestHandler(new CPService(new String[0]), authorizer), "/v1/Ping/*");
        server.setConnectors(new ServerConnector[] {connector});
        server.setHandler(context);
        // Connectors and handler must be set before start, since the started server serves what it
        // has at that moment.
        server.start();

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the server's own keystore, so the self-made certificate is accepted
        // without any system CA.
        trust.init(keystoreService.getKeystore());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed because the server does not ask for a client certificate.
        sslContext.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();
        String url = "https://" + connector.getHost() + ":" + connector.getLocalPort() + "/v1/Ping";

        var noToken = client.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
        // A GET with no token gets 401 and not 405, which shows authorization runs before the
        // method check.
        assertEquals(401, noToken.statusCode());
        assertTrue(noToken.body().contains("\"errors\":[\"UNAUTHORIZED\"]"), noToken.body());
        var unknownToken = client.send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "token 0123abcd").build(), BodyHandlers.ofString());
        assertEquals(401, unknownToken.statusCode());

        var byHeader = client.send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Token " + token).build(), BodyHandlers.ofString());
        // The same unsupported GET with a known token now gets past authorization and reaches the
        // 405 answer.
        assertEquals(405, byHeader.statusCode());
        assertTrue(byHeader.body().contains("METHOD_NOT_ALLOWED"), byHeader.body());
        // A token in the query string is accepted too, and a PUT with a body to a sub-path is
        // likewise answered with 405.
        var byQuery = client.send(HttpRequest.newBuilder(URI.create(url + "/7?token=" + token))
                .PUT(HttpRequest.BodyPublishers.ofString("{}")).build(), BodyHandlers.ofString());
        assertEquals(405, byQuery.statusCode());

        // the certificate is made once and kept
        KeystoreService again = new KeystoreService(new AgentPaths());
        // Certificate.equals compares the encoded certificates, so this holds only if the
        // unstarted second service returns the same certificate as the first.
        assertEquals(keystoreService.getKeystore().getCertificate(KeystoreService.ALIAS),
                again.getKeystore().getCertificate(KeystoreService.ALIAS));
    }
}
