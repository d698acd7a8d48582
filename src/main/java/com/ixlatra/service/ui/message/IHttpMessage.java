package com.ixlatra.service.ui.message;

/**
 * A UI message that travels over the local HTTPS server.
 */
public interface IHttpMessage {
}
