/*
 * Base for the handlers that LegacyHttpHandler creates by reflection to finish a response. A
 * subclass must keep a (IApiClientRuntime, CPService) constructor, receives both objects through
 * the fields here, and does its work in handle with the request and response messages.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * Completes a UI response message, named by {@link ResponseMessageHandler} on its class, before the HTTP
 * handler sends it.
 */
public abstract class AResponseMessageHandler {
    protected final IApiClientRuntime runtime;
    protected final CPService app;

    protected AResponseMessageHandler(final IApiClientRuntime runtime, final CPService app) {
        this.runtime = runtime;
        this.app = app;
    }

    public abstract void handle(IMessage requestMessage, IHttpMessage responseMessage) throws CommandException;
}
