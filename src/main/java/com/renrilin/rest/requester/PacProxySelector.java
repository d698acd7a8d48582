/*
 * Serves as the HTTP client's proxy selector. On each lookup it reads the PAC file, asks the
 * evaluator for the answer for the URI, and turns that answer into an ordered proxy list. A failed
 * connection through a proxy is only logged.
 */
package com.renrilin.rest.requester;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.net.proxy.pac.ProxyAutoConfigException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks each request's proxy from the answer of a PAC file, read anew for each request. Of the answer's
 * entries "DIRECT" and "PROXY host:port" are taken, in their order; an unreadable file, a failing script or
 * an answer without such an entry means direct.
 */
class PacProxySelector extends ProxySelector {
    private static final Logger log = LoggerFactory.getLogger(PacProxySelector.class);

    private final Path pacFile;
    private final ProxyAutoConfigEvaluator evaluator;

    PacProxySelector(Path pacFile, ProxyAutoConfigEvaluator evaluator) {
        this.pacFile = pacFile;
        this.evaluator = evaluator;
    }

    @Override
    public List<Proxy> select(URI uri) {
        String answer;
        try {
            // Because the file is read on every call, edits to it apply to the next request.
            answer = evaluator.findProxyForUrl(Files.readString(pacFile), uri);
        } catch (NoSuchFileException e) {
            log.warn("No PAC file at {}, connecting directly to {}", pacFile, uri.getHost());
            return List.of(Proxy.NO_PROXY);
        } catch (IOException | ProxyAutoConfigException e) {
            log.warn("Unable to use PAC file {}, connecting directly to {}; {}", pacFile, uri.getHost(), e.getMessage());
            return List.of(Proxy.NO_PROXY);
        }

        List<Proxy> proxies = new ArrayList<>();
        // For example, the answer "PROXY p1:8080; DIRECT" gives an HTTP proxy to p1 on port 8080,
        // followed by NO_PROXY, tried in that order.
        for (String entry : answer.split(";")) {
            String[] parts = entry.trim().split("\\s+");
            if (parts[0].equalsIgnoreCase("DIRECT")) {
                proxies.add(Proxy.NO_PROXY);
            } else if (parts[0].equalsIgnoreCase("PROXY") && parts.length == 2 && parts[1].lastIndexOf(':') > 0) {
                String address = parts[1];
                int colon = address.lastIndexOf(':');
                // An IPv6 proxy is written "[::1]:8080".
                String host = address.substring(0, colon).replace("[", "").replace("]", "");
                try {
                    // "[::1]:8080" gives host "::1" and port 8080. A port that is not a number, or
                    // one out of range, throws an IllegalArgumentException, so only that entry is
                    // dropped.
                    proxies.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1)))));
                } catch (IllegalArgumentException e) {
                    log.warn("Ignoring PAC entry '{}': {}", entry, e.getMessage());
                }
            } else if (!entry.isBlank()) {
                log.warn("Ignoring PAC entry '{}'", entry);
            }
        }
        log.debug("PAC answer for {} is '{}'", uri.getHost(), answer);
        // An answer with no usable entry still connects directly, so the list returned is never
        // empty.
        return proxies.isEmpty() ? List.of(Proxy.NO_PROXY) : proxies;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress proxy, IOException e) {
        log.warn("Connecting to {} through proxy {} failed: {}", uri.getHost(), proxy, e.getMessage());
    }
}
