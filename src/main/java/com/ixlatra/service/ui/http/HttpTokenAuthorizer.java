/*
 * Issues random hex session tokens, keeps them in an auth token store, and checks incoming HTTP
 * requests against that store. A request's token is read from an "Authorization: token <value>"
 * header, falling back to a "token" query parameter. A request counts as authorized only when the
 * store contains that token. start either reloads stored tokens or empties the store, then marks
 * the authorizer started. Removal listeners are kept by the store, and removeTokenAndUnregister
 * drops a token's listener before removing the token.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AuthTokenStore.AuthToken;
import com.ixlatra.service.ui.http.AuthTokenStore.IAuthTokenRemovedListener;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.utils.Base16;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class HttpTokenAuthorizer {
    /**
     * Default cap on the number of tokens kept in the token store, so that the store cannot grow unbounded.
     */
    private static final int TOKENS_MAX_DEFAULT = 100;

    private final SecureRandom secureRandom = SecureRandomUtil.getNewInstance();
    private final Base16 base16Encoder = new Base16();
    private final IAuthTokenStore tokenStore;
    /**
     * Set only by start and never reset here; isStarted reports it.
     */
    private boolean started = false;

    public HttpTokenAuthorizer(final CPService app) {
        this(app, TOKENS_MAX_DEFAULT);
    }

    /**
     * Package-private so callers can choose the store's token cap; the public constructor passes
     * TOKENS_MAX_DEFAULT (100).
     */
    HttpTokenAuthorizer(final CPService app, final int maxTokens) {
        tokenStore = new AuthTokenStore(app, maxTokens);
    }

    /**
     * Constructor taking an existing token store.
     */
    HttpTokenAuthorizer(final IAuthTokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    /**
     * Start up the authorizer. Load the tokens if flag is true, otherwise invalidate all tokens.
     */
    public void start(final boolean autoLogin) {
        // With autoLogin the store is loaded, so tokens handed out earlier keep working; otherwise
        // it is cleared, and every client must obtain a new token.
        if (autoLogin) {
            tokenStore.load();
        } else {
            invalidateAllTokens();
        }
        // Reached only after load or clear returns, so if either throws, the authorizer stays not
        // started.
        started = true;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isAuthorized(final HttpServletRequest request) {
        // A request with neither a usable header nor a token parameter gives null here and is
        // refused.
        final AuthToken token = getToken(request);

        if (token != null) {
            return isTokenValid(token);
        }

        return false;
    }

    public AuthToken getToken(final HttpServletRequest request) {
        String token = getHeaderToken(request);
        // The header wins; the query parameter is read only when the header yields null or a blank
        // value.
        if (StringUtils.isBlank(token)) {
            token = getUrlToken(request);
        }

        // Only a missing parameter gives null; an empty "token=" still builds an AuthToken and is
        // left to the store lookup.
        if (token != null) {
            return new AuthToken(token);
        }
        return null;
    }

    private String getHeaderToken(final HttpServletRequest request) {
        // try the Authorization header first
        String authHeaderValue = request.getHeader("Authorization");

        if (StringUtils.isNotBlank(authHeaderValue)) {
            authHeaderValue = authHeaderValue.trim();
            // Splitting on runs of whitespace makes "token   abc" give ["token", "abc"], while
            // "token a b" (three parts) or "Bearer abc" (wrong scheme) give null; the scheme is
            // matched case-insensitively, so "TOKEN abc" is accepted.
            final String[] parts = authHeaderValue.split("\\s+");
            if (parts.length == 2 && "token".equalsIgnoreCase(parts[0])) {
                return parts[1];
            }
        }
        return null;
    }

    private String getUrlToken(final HttpServletRequest request) {
        return request.getParameter("token");
    }

    public AuthToken createToken() {
        // The token is added to the store before it is returned, so it validates on the caller's
        // very next request.
        final String tokenValue = generateId();
        final AuthToken token = new AuthToken(tokenValue);
        tokenStore.add(token);
        return token;
    }

    public boolean isTokenValid(final String tokenString) {
        // A null or blank string is rejected without consulting the store.
        if (StringUtils.isBlank(tokenString)) {
            return false;
        }
        final AuthToken token = new AuthToken(tokenString);
        return isTokenValid(token);
    }

    private boolean isTokenValid(final AuthToken inputToken) {
        // Validity is nothing more than membership, as decided by the store's contains.
        return tokenStore.contains(inputToken);
    }

    public void invalidateAllTokens() {
        tokenStore.clear();
    }

    private String generateId() {
        // 128 random bits, hex encoded
        final BigInteger tokenInt = new BigInteger(128, secureRandom);
        return base16Encoder.encode(tokenInt.toByteArray());
    }

    public void registerAuthTokenRemovedListener(final AuthToken token, final IAuthTokenRemovedListener listener) {
        tokenStore.registerAuthTokenRemovedListener(token, listener);
    }

    /**
     * Unregisters the removal listener for the given token, if one is registered.
     */
    public void unregisterAuthTokenRemovedListener(final AuthToken token) {
        tokenStore.unregisterAuthTokenRemovedListener(token);
    }

    /**
     * Unregisters the token listener and removes the token from the store.
     */
    public void removeTokenAndUnregister(final AuthToken token) {
        // Unregistering first means the listener is no longer registered when remove runs on the
        // store.
        unregisterAuthTokenRemovedListener(token);
        tokenStore.remove(token);
    }
}
