/*
 * Keeps the local PAC file in step with the remote one. startUp registers on the event bus,
 * records the configured URL and fetches once. Each saved config is compared with the recorded
 * URL, and only a change triggers another fetch. shutDown unregisters. The recorded URL is shared
 * between startUp and the event handler, hence volatile.
 */
package com.renrilin.service.proxy;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.lorbetec.service.AgentPaths;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.config.ServiceConfigService.ServiceConfigSaveEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Fetches the internet PAC file that {@code servicePeer.remotePACFileUrl} names into the local PAC file
 * ({@link AgentPaths#getPacFile()}), which the REST requester reads at each request, while {@code useProxy} is on:
 * when it starts and when a saved config changes that URL. The fetch itself goes direct, as the PAC file is what
 * names the proxy; one that fails is logged and leaves the local file as it is.
 */
public class ProxyAutoConfigServiceImpl extends AbstractIdleService implements ProxyAutoConfigService, IUniversalService {
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigServiceImpl.class, "PROXY:: ");
    /**
     * Used both as the connect timeout and the request timeout, so an unresponsive host can hold
     * startUp or the save handler for about ten seconds to connect and ten more for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final IServiceConfig serviceConfig;
    private final AgentPaths agentPaths;
    private final EventBus eventBus;
    private volatile String remotePacFileUrl;

    @Inject
    public ProxyAutoConfigServiceImpl(IServiceConfig serviceConfig, AgentPaths agentPaths, EventBus eventBus) {
        this.serviceConfig = serviceConfig;
        this.agentPaths = agentPaths;
        this.eventBus = eventBus;
    }

    @Override
    protected void startUp() {
        // Registering first means a save posted while startUp runs still reaches onConfigSaved.
        eventBus.register(this);
        // The URL is recorded only so later saves have something to compare against; fetch reads
        // the URL again from the config itself.
        remotePacFileUrl = serviceConfig.getConfig().servicePeer.remotePACFileUrl.getValue();
        fetch();
    }

    @Override
    protected void shutDown() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onConfigSaved(ServiceConfigSaveEvent event) {
        final String url = serviceConfig.getConfig().servicePeer.remotePACFileUrl.getValue();
        // Objects.equals treats a null URL on either side safely. The URL is recorded before
        // fetching, so a fetch that fails is not repeated by later saves unless the URL changes
        // again.
        if (!Objects.equals(url, remotePacFileUrl)) {
            remotePacFileUrl = url;
            fetch();
        }
    }

    private void fetch() {
        final ServiceConfig config = serviceConfig.getConfig();
        final String url = config.servicePeer.remotePACFileUrl.getValue();
        // Fetches only when useProxy is exactly TRUE (null counts as off) and the URL has
        // non-whitespace text. Otherwise the local file keeps its content.
        if (!Boolean.TRUE.equals(config.servicePeer.useProxy.getValue()) || StringUtils.isBlank(url)) {
            return;
        }
        try {
            // A new client is built for each fetch. Redirect.NORMAL follows redirects except from
            // HTTPS to HTTP.
            final HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).build(),
                HttpResponse.BodyHandlers.ofString());
            // Only status 200 is accepted. Any other status, such as 204 or 404, leaves the
            // existing file as it is.
            if (response.statusCode() != 200) {
                log.warn("Unable to fetch the PAC file {}: status {}, keeping {}", url, response.statusCode(), agentPaths.getPacFile());
                return;
            }
            // Writes the body as UTF-8 and replaces the whole file, so an empty 200 body gives an
            // empty file.
            Files.writeString(agentPaths.getPacFile(), response.body());
            log.info("Fetched the PAC file {} into {}", url, agentPaths.getPacFile());
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Unable to fetch the PAC file {}, keeping {}: {}", url, agentPaths.getPacFile(), e.toString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees it. Nothing is logged
            // and the file is unchanged.
            Thread.currentThread().interrupt();
        }
    }
}
