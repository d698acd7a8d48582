package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.rest.ARestHandler;

/**
 * The /v0 handler of the JSON UI messages. For now the base handler: its message dispatch comes with the
 * UI messages.
 */
public class LegacyHttpHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;

    public LegacyHttpHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }
}
