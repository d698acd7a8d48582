/*
 * Runtime-retained class annotation naming an AResponseMessageHandler subclass;
 * LegacyHttpHandler.complete reads it from the response's class and builds that handler
 * reflectively.
 */
package com.ixlatra.service.ui.http.messageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The handler that completes a UI response message before it is sent, e.g. by adding the HTTP token to a
 * login response.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseMessageHandler {
    Class<? extends AResponseMessageHandler> value();
}
