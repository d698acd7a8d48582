/*
 * Guava idle service whose start and stop do nothing; its real role is a RestRequesterBuilder
 * factory that decorates a plain factory. Each builder gets the agent user-agent string, an SSL
 * certificate fingerprint whitelist read from universal storage, and, when the service config
 * enables a proxy, the PAC file with its evaluator. Config and storage are read on every
 * newBuilder call, so later changes affect only builders created afterwards.
 * getUnauthenticatedAuthorityRestRequester builds on newBuilder for the configured website host
 * without default basic auth.
 */
package com.renrilin.service.rest;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilder;
import com.renrilin.service.IPlatformService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@Singleton
@SuppressWarnings("UnstableApiUsage")
public class RestRequestService extends AbstractIdleService implements IPlatformService, IRestRequesterBuilderFactory {

    @Inject private UniversalStorageService universalStorage;
    /**
     * The qualifier selects the underlying plain factory that this class wraps, rather than this
     * class, which implements the same interface.
     */
    @Inject @PlainRestRequesterFactory private IRestRequesterBuilderFactory restRequesterFactory;
    @Inject private IServiceConfig serviceConfigService;
    @Inject private AgentPaths agentPaths;
    @Inject private ICode42CryptoFallback cryptoFallback;
    @Inject private ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    @Override
    protected void startUp() throws Exception {
        //no-op
    }

    @Override
    protected void shutDown() throws Exception {
        //no-op
    }

    /**
     * Provides a RestRequesterBuilder to create RestRequesters based on the current configuration.
     */
    @Override
    public RestRequesterBuilder newBuilder() {
        // Each call starts from a fresh builder from the plain factory, so settings are never
        // shared between builders.
        var builder = restRequesterFactory.newBuilder()
                .userAgent(getUserAgent())
                .whitelistSslCertFingerprints(cryptoFallback, whitelistedSslFingerprints());

        ServiceConfig serviceConfig = serviceConfigService.getConfig();
        // The proxy flag is checked on every call; with it off, no PAC file is set.
        if (serviceConfig.servicePeer.useProxy.getValue()) {
            builder.proxyAutoConfigFile(agentPaths.getPacFile(), proxyAutoConfigEvaluator);
        }

        return builder;
    }

    /**
     * @return Unauthenticated RestRequester with prefix matching the central service endpoint in serviceConfig
     */
    public IRestRequester getUnauthenticatedAuthorityRestRequester() {
        // The website host from the live config becomes the URL prefix for every request made by
        // the returned requester.
        String authorityAddress = serviceConfigService.getConfig().servicePeer.centralConfig.websiteHost.getValue();
        return newBuilder()
                .urlPrefix(authorityAddress)
                .skipDefaultBasicAuth()
                .build();
    }

    public static String getUserAgent() {
        return String.format("%s/%s.%s (%s)",
                "BackupAgent",
                CPVersion.getProductVersion(),
                CPVersion.getBuildNumber(),
                SystemProperties.getOsDetails());
    }

    /**
     * The stored value is split on commas without trimming, so "a,b" gives [a, b]; with no stored
     * property the list is empty.
     */
    private Collection<String> whitelistedSslFingerprints() {
        return universalStorage.getPropertyString("rest_sslWhitelist")
                .map(prop -> Arrays.asList(prop.split(",")))
                .orElseGet(Collections::emptyList);
    }
}
