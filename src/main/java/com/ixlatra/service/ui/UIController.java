/*
 * Holds the HTTP token authorizer and one login monitor, and sends JSON messages over the web
 * socket. Each send builds a JSON object with a "type" member and broadcasts it to every connected
 * desktop UI. The request argument does not choose a recipient.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.License;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.ws.WebSocketEndPoint;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The app's side of the desktop UI: the HTTP token authorizer that the UI server checks requests with, and
 * the UI login monitor.
 */
public class UIController {
    private static final Logger log = LoggerFactory.getLogger(UIController.class, "UI:: ");

    @PropertyContainer
    public static final class Properties {
        private Properties() { }

        /**
         * When set, the UI server asks for no token and a login issues none.
         */
        @Property(name = "httpServer-authDisabled", defaultValue = "false", requiresRestart = true)
        @PropertyDescription("Whether or not requests to the http server need no token")
        public static final BooleanProperty HTTP_AUTH_DISABLED = BooleanProperty.create();
    }

    private final HttpTokenAuthorizer httpTokenAuthorizer;
    /**
     * Made once per controller and kept for its lifetime.
     */
    private final LoginMonitor loginMonitor = new LoginMonitor();

    public UIController(final HttpTokenAuthorizer httpTokenAuthorizer) {
        this.httpTokenAuthorizer = httpTokenAuthorizer;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return httpTokenAuthorizer;
    }

    public boolean isHttpAuthDisabled() {
        // Boolean.TRUE.equals counts a null property value as false, so auth is enabled unless the
        // property is set to true.
        return Boolean.TRUE.equals(Properties.HTTP_AUTH_DISABLED.getValue());
    }

    public LoginMonitor getLoginMonitor() {
        return loginMonitor;
    }

    /**
     * Tells the desktop UIs the current service config; a request that asked for it is answered the same way.
     */
    public void sendConfigResponse(final IMessage request) {
        final JsonObject response = new JsonObject();
        response.addProperty("type", "ConfigResponse");
        // The config is looked up through the bridge at each call, so the XML is the current
        // config.
        response.addProperty("configXml",
                DependencyInjectionBridge.getDependency(IServiceConfig.class).getConfig().toXmlString());
        WebSocketEndPoint.broadcast(response.toString());
    }

    /**
     * Tells the desktop UIs the message, as JSON with its class name as "type"; a request that asked for it is
     * answered the same way.
     */
    public void sendMessage(final IMessage request, final IMessage message) {
        // addProperty replaces an existing member, so a "type" field in the message itself is
        // overwritten by the class name.
        final JsonObject json = new RestJsonBuilder().create().toJsonTree(message).getAsJsonObject();
        json.addProperty("type", message.getClass().getSimpleName());
        WebSocketEndPoint.broadcast(json.toString());
    }

    /** Tells the desktop UIs a message that no request asked for, e.g. the outcome of a re-login. */
    public void sendBroadcast(final IMessage message) {
        // Passes a null request, which sendMessage accepts since it only broadcasts.
        sendMessage(null, message);
    }

    /** Tells the desktop UIs which licensed features this device has; none while it is not authorized. */
    public void sendComputerLicense(final boolean requested) {
        final JsonObject response = new JsonObject();
        response.addProperty("type", "ComputerLicense");
        // With no CPService registered, or no license, "features" is an empty JSON array.
        final License license = DependencyInjectionBridge.getOptionalDependency(CPService.class)
                .map(CPService::getLicense).orElse(null);
        response.add("features", new RestJsonBuilder().create()
                .toJsonTree(license == null ? List.of() : license.getFeatures()));
        WebSocketEndPoint.broadcast(response.toString());
    }

    /** Logs the outcome of what a user asked for. */
    public static void logUserActionResponse(final IMessage response) {
        // Static, so it can be called without a controller.
        log.info("User action response: {}", response);
    }
}
