package com.ixlatra.service.ui.message;

/**
 * A UI message that the /v0 handler takes without an HTTP token, such as the login that issues one.
 */
public interface IHttpNoAuthLegacyMessage {
}
