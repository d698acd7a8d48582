/*
 * Collects settings, then turns them into an HttpClient fixed to HTTP/1.1 with a 30-second connect
 * timeout. The client can also get the default authenticator, a TLS context pinned by fingerprint
 * and PAC-based proxy selection, and it is wrapped in a RestRequester. Each build makes a new
 * client and the requester copies the headers, so one builder can produce several independent
 * requesters.
 */
package com.renrilin.rest.requester;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;

import java.net.Authenticator;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets up a REST requester. Every setter returns this builder; {@link #build()} makes the requester.
 */
public class RestRequesterBuilder {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Keeps headers in the order they were first set; replacing a header keeps its place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Empty by default, so each request path must then be a full URL.
     */
    private String urlPrefix = "";
    private boolean skipDefaultBasicAuth;
    private ICode42CryptoFallback cryptoFallback;
    private Collection<String> sslCertFingerprints = List.of();
    private Path pacFile;
    private ProxyAutoConfigEvaluator pacEvaluator;

    public RestRequesterBuilder() {
        // Put in first, so a later header("Accept", ...) replaces it.
        headers.put("Accept", "application/json");
    }

    public RestRequesterBuilder userAgent(String userAgent) {
        return header("User-Agent", userAgent);
    }

    /**
     * @param urlPrefix put before each request's path, e.g. "https://authority.example:4285"
     */
    public RestRequesterBuilder urlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
        return this;
    }

    /**
     * Sends the header with every request, in place of one set before under the same name.
     */
    public RestRequesterBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Authorizes every request with the token: {@code Authorization: Bearer <token>}.
     */
    public RestRequesterBuilder authToken(String token) {
        // A null token becomes the text "Bearer null".
        return header("Authorization", "Bearer " + token);
    }

    /**
     * By default a server's Basic authentication challenge is answered from the JVM's default
     * {@link Authenticator}, when one is set; after this call it is not answered.
     */
    public RestRequesterBuilder skipDefaultBasicAuth() {
        this.skipDefaultBasicAuth = true;
        return this;
    }

    /**
     * Trusts a server whose certificate has one of the given SHA-1 or SHA-256 fingerprints (hex, any case,
     * colons allowed), even when the default trust store would refuse it. Other servers are checked as usual.
     */
    public RestRequesterBuilder whitelistSslCertFingerprints(ICode42CryptoFallback cryptoFallback,
            Collection<String> fingerprints) {
        this.cryptoFallback = cryptoFallback;
        // List.copyOf throws on a null collection or a null element, and the copy keeps the
        // caller's later changes out.
        this.sslCertFingerprints = List.copyOf(fingerprints);
        return this;
    }

    /**
     * Picks the proxy of each request by the PAC file's {@code FindProxyForURL} answer; the file is read
     * at each request.
     */
    public RestRequesterBuilder proxyAutoConfigFile(Path pacFile, ProxyAutoConfigEvaluator evaluator) {
        // The evaluator is stored as given, and build uses it only when pacFile is set.
        this.pacFile = pacFile;
        this.pacEvaluator = evaluator;
        return this;
    }

    public IRestRequester build() {
        HttpClient.Builder client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT);
        // Read at build time, so an authenticator installed later is not picked up by this client.
        Authenticator defaultAuthenticator = Authenticator.getDefault();
        if (!skipDefaultBasicAuth && defaultAuthenticator != null) {
            client.authenticator(defaultAuthenticator);
        }
        // With no fingerprints, the client keeps the JDK's default TLS context, and cryptoFallback
        // goes unused.
        if (!sslCertFingerprints.isEmpty()) {
            client.sslContext(FingerprintTrustManager.sslContext(cryptoFallback, sslCertFingerprints));
        }
        // Without a PAC file, the client keeps HttpClient's default proxy selection.
        if (pacFile != null) {
            client.proxy(new PacProxySelector(pacFile, pacEvaluator));
        }
        return new RestRequester(client.build(), urlPrefix, headers);
    }
}
