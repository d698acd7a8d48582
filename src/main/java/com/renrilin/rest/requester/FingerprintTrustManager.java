/*
 * Builds a TLS context whose only trust manager first compares the server's leaf certificate
 * against pinned fingerprints. When nothing matches, it hands the whole check to the platform's
 * default X.509 trust manager. Fingerprints are normalized once in the constructor, and each
 * server check hashes the leaf with SHA-1 and then SHA-256 through the crypto fallback. Client
 * checks and accepted issuers always go straight to the default manager.
 */
package com.renrilin.rest.requester;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.utils.Base16;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Trusts a server whose own certificate has a whitelisted fingerprint, without further checks (the pin stands
 * for the chain and the host name); any other server goes to the default trust manager.
 */
class FingerprintTrustManager extends X509ExtendedTrustManager {
    /**
     * Tried in this order, and a match on either digest accepts the server.
     */
    private static final String[] DIGESTS = {"SHA-1", "SHA-256"};

    private final X509ExtendedTrustManager defaultTrust;
    private final ICode42CryptoFallback cryptoFallback;
    private final Set<String> fingerprints;

    FingerprintTrustManager(X509ExtendedTrustManager defaultTrust, ICode42CryptoFallback cryptoFallback,
            Collection<String> fingerprints) {
        this.defaultTrust = defaultTrust;
        this.cryptoFallback = cryptoFallback;
        // For example, "AB:CD:EF" becomes "abcdef". Entries that are equal after this step
        // collapse into one.
        this.fingerprints = fingerprints.stream()
                .map(f -> f.replace(":", "").toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * @return a TLS context that trusts what the default trust store trusts and the whitelisted certificates
     */
    static SSLContext sslContext(ICode42CryptoFallback cryptoFallback, Collection<String> fingerprints) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JVM's default trust store.
            factory.init((KeyStore) null);
            X509ExtendedTrustManager defaultTrust = null;
            // When several X509ExtendedTrustManagers are returned, the last one wins.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509ExtendedTrustManager x509) {
                    defaultTrust = x509;
                }
            }
            if (defaultTrust == null) {
                throw new IllegalStateException("No default X.509 trust manager");
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // selects the default one.
            context.init(null, new TrustManager[] {
                    new FingerprintTrustManager(defaultTrust, cryptoFallback, fingerprints)}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to set up TLS", e);
        }
    }

    private boolean isWhitelisted(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            return false;
        }
        // Only the leaf, chain[0], is hashed. On a match, the rest of the chain is neither hashed
        // nor checked.
        byte[] encoded = chain[0].getEncoded();
        try {
            for (String digest : DIGESTS) {
                // A digest the fallback cannot supply aborts the check with CertificateException,
                // instead of falling through to the default manager.
                String fingerprint = new Base16().encode(cryptoFallback.getMessageDigest(digest).digest(encoded));
                if (fingerprints.contains(fingerprint)) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Unable to fingerprint the server certificate", e);
        }
        return false;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        // A null or empty chain is never whitelisted and goes to the default manager, which
        // decides. The other two server overloads follow the same rule.
        if (!isWhitelisted(chain)) {
            defaultTrust.checkServerTrusted(chain, authType, socket);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        if (!isWhitelisted(chain)) {
            defaultTrust.checkServerTrusted(chain, authType, engine);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!isWhitelisted(chain)) {
            defaultTrust.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        // Client certificates never consult the whitelist.
        defaultTrust.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        defaultTrust.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrust.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrust.getAcceptedIssuers();
    }
}
