/*
 * Keeps the session token in one volatile field and builds a new requester from it on every call,
 * reading the host from the config each time. Until setAuthToken receives a non-blank token,
 * getAuthorityRestRequester returns null, so callers must handle null.
 */
package com.lorbetec.service.rest;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.service.AuthScope;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Hands out requesters to the authority's REST API (the config's {@code servicePeer.centralConfig.websiteHost}),
 * authorized with the token of this session's login. The app hands the token over with {@link #setAuthToken}
 * once the login has it; until then there is no requester.
 */
@AuthScope
public class AuthorityRestRequesterProvider {
    private final IServiceConfig serviceConfig;
    private final IRestRequesterBuilderFactory restRequesterBuilderFactory;
    /**
     * Volatile, so a token set on the login thread is seen by threads that ask for requesters.
     */
    private volatile String authToken;

    @Inject
    public AuthorityRestRequesterProvider(IServiceConfig serviceConfig, IRestRequesterBuilderFactory restRequesterBuilderFactory) {
        this.serviceConfig = serviceConfig;
        this.restRequesterBuilderFactory = restRequesterBuilderFactory;
    }

    /**
     * @param authToken the authority's token for this device's session; null forgets it
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * @return a requester whose requests carry the token, built on the current config; null while there is no token
     */
    public IRestRequester getAuthorityRestRequester() {
        // Read once, so the blank check and the builder use the same token even if setAuthToken
        // runs meanwhile; a null, empty or whitespace-only token all give null.
        final String token = authToken;
        if (StringUtils.isBlank(token)) {
            return null;
        }
        // Looked up on every call, so a changed websiteHost applies to the next requester;
        // requesters handed out earlier keep their old host and token.
        final String websiteHost = serviceConfig.getConfig().servicePeer.centralConfig.websiteHost.getValue();
        return restRequesterBuilderFactory.newBuilder()
                .urlPrefix(websiteHost)
                .skipDefaultBasicAuth()
                .authToken(token)
                .build();
    }
}
