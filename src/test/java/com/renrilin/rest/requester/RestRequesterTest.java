/*
 * Tests the REST requester, built with a user agent and an empty certificate fingerprint list,
 * against HTTP and HTTPS servers on loopback ports the system chooses. Every target server records
 * each request it answers into served, and the proxy records what it forwards into proxied. This
 * lets each test assert exactly which requests arrived and by which route. All servers are
 * collected in servers and stopped after each test so no port stays bound into the next one.
 */
package com.renrilin.rest.requester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorbetec.net.proxy.pac.ProxyAutoConfigEvaluatorImpl;
import com.renrilin.crypto.jce.JcaCryptoFallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The requester as RestRequestService sets it up, against servers and a proxy on loopback. */
class RestRequesterTest {
    /**
     * Sent on every request and expected back verbatim in the served records.
     */
    private static final String USER_AGENT = "BackupAgent/1.0.7 (Linux test)";

    /** "METHOD uri User-Agent body" of each request the target server answered. */
    private final List<String> served = new CopyOnWriteArrayList<>();
    /** The request URIs the proxy forwarded. */
    private final List<String> proxied = new CopyOnWriteArrayList<>();
    /**
     * Every started server, the proxy included, so stopServers can stop each one.
     */
    private final List<HttpServer> servers = new CopyOnWriteArrayList<>();

    @TempDir Path dir;

    @AfterEach
    void stopServers() {
        // A zero delay closes each server at once instead of waiting for open exchanges.
        servers.forEach(server -> server.stop(0));
    }

    /**
     * With the empty fingerprint list, a self-signed server is refused, as the last test shows.
     */
    private static RestRequesterBuilder builder() {
        return new RestRequesterBuilderFactory().newBuilder()
                .userAgent(USER_AGENT)
                .whitelistSslCertFingerprints(new JcaCryptoFallback(), List.of());
    }

    /**
     * Installs the recording handler on the root context, so every path is answered, then starts
     * the server and registers it for shutdown. It also takes an HttpsServer, which is a subclass.
     */
    private <S extends HttpServer> S serve(S server) {
        server.createContext("/", exchange -> {
            // The whole body is read before responding, and a GET yields an empty string, which is
            // why the served entries for GETs end in a trailing space.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " " + body);
            respond(exchange, 200, "{\"data\":\"ok\"}");
        });
        server.start();
        servers.add(server);
        return server;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is sent up front so the client reads exactly these bytes.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static InetSocketAddress loopback() {
        // Port 0 lets the system pick a free port, which tests read back through getAddress.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * Matches the response's data field so the body can be decoded into a typed value.
     */
    record Envelope(String data) {
    }

    @Test
    void requestReachesServerWithUserAgentAndPrefix() throws Exception {
        HttpServer server = serve(HttpServer.create(loopback(), 0));

        // The prefix's trailing slash and the path's leading slash join into one, as the served
        // record shows: /authority/ plus /api/v3/check gives /authority/api/v3/check.
        RestResponse response = builder()
                .urlPrefix("http://127.0.0.1:" + server.getAddress().getPort() + "/authority/")
                .skipDefaultBasicAuth()
                .build()
                .post("/api/v3/check").body(Map.of("userToken", "t1")).execute();

        assertEquals(200, response.getStatus());
        assertEquals("ok", response.getBody(Envelope.class).data());
        // The map body arrives serialized as JSON.
        assertEquals(List.of("POST /authority/api/v3/check " + USER_AGENT + " {\"userToken\":\"t1\"}"), served);
    }

    @Test
    void pacFilePicksTheProxyOfEachRequest() throws Exception {
        HttpServer target = serve(HttpServer.create(loopback(), 0));
        // A plain HTTP server acts as the proxy, because a proxied request carries the full target
        // URL as its request URI, which the handler replays directly.
        HttpServer proxy = HttpServer.create(loopback(), 0);
        // The forwarder uses no proxy itself, so forwarding cannot loop back through this proxy.
        HttpClient forwarder = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
        proxy.createContext("/", exchange -> {
            proxied.add(exchange.getRequestURI().toString());
            try {
                // The user agent is copied over so the target's record looks the same for both
                // routes.
                HttpResponse<String> answer = forwarder.send(HttpRequest.newBuilder(exchange.getRequestURI())
                        .header("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent")).build(),
                        HttpResponse.BodyHandlers.ofString());
                respond(exchange, answer.statusCode(), answer.body());
            } catch (InterruptedException e) {
                // An interrupted forward answers 502.
                respond(exchange, 502, "");
            }
        });
        proxy.start();
        servers.add(proxy);
        // The PAC script sends only loopback URLs containing /proxied/ through the proxy, falling
        // back to DIRECT if the proxy is unreachable, and everything else, plain host names
        // included, goes direct.
        Path pac = Files.writeString(dir.resolve("service.pac"), """
                function FindProxyForURL(url, host) {
                    if (isPlainHostName(host) || !isInNet(host, "127.0.0.0", "255.0.0.0")) return "DIRECT";
                    return shExpMatch(url, "*/proxied/*") ? "PROXY 127.0.0.1:%d; DIRECT" : "DIRECT";
                }
                """.formatted(proxy.getAddress().getPort()));

        String prefix = "http://127.0.0.1:" + target.getAddress().getPort();
        IRestRequester requester = builder().proxyAutoConfigFile(pac, new ProxyAutoConfigEvaluatorImpl())
                .urlPrefix(prefix).skipDefaultBasicAuth().build();
        assertEquals(200, requester.get("/proxied/a").execute().getStatus());
        assertEquals(200, requester.get("/direct/b").execute().getStatus());

        // Only the first request went through the proxy, yet both reached the target with the user
        // agent intact.
        assertEquals(List.of(prefix + "/proxied/a"), proxied);
        assertEquals(List.of("GET /proxied/a " + USER_AGENT + " ", "GET /direct/b " + USER_AGENT + " "), served);
    }

    @Test
    void failingPacScriptConnectsDirectly() throws Exception {
        HttpServer target = serve(HttpServer.create(loopback(), 0));
        // The script calls an undefined function, so evaluation fails for every URL.
        Path pac = Files.writeString(dir.resolve("service.pac"), "function FindProxyForURL(url, host) { return nope(); }");

        RestResponse response = builder().proxyAutoConfigFile(pac, new ProxyAutoConfigEvaluatorImpl())
                .urlPrefix("http://127.0.0.1:" + target.getAddress().getPort()).build()
                .put("/x").execute();

        // Exactly one request arrived, so the script failure neither blocked the request nor sent
        // it twice.
        assertEquals(200, response.getStatus());
        assertEquals(1, served.size());
    }

    @Test
    void selfSignedServerIsRefusedUnlessItsFingerprintIsWhitelisted() throws Exception {
        Path keystore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret")
                .inheritIO().start();
        // Exit code 0 means the keystore file was written before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server only needs its key
        // managers to present the certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(loopback(), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(server);
        // The prefix uses the IP address the certificate names.
        String prefix = "https://127.0.0.1:" + server.getAddress().getPort();
        // Written the way keytool prints it: upper case, colon-separated.
        String fingerprint = HexFormat.ofDelimiter(":").withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded()));

        // Without a matching fingerprint the handshake fails, and the SSLHandshakeException
        // surfaces as the cause of the requester's own exception.
        RestRequesterException refused = assertThrows(RestRequesterException.class,
                () -> builder().urlPrefix(prefix).build().get("/secure").execute());
        assertInstanceOf(SSLHandshakeException.class, refused.getCause());

        // A non-matching entry such as 00:11 beside the real fingerprint does not stop the
        // certificate from being accepted.
        RestResponse response = builder().whitelistSslCertFingerprints(new JcaCryptoFallback(), List.of("00:11", fingerprint))
                .urlPrefix(prefix).build().get("/secure").execute();
        assertEquals(200, response.getStatus());
        // getBody with no type returns the raw response text.
        assertEquals("{\"data\":\"ok\"}", response.getBody());
    }
}
