/*
 * A REST handler that adds nothing to ARestHandler. It only passes the service and token
 * authorizer up, so the base class's behaviour answers every request.
 */
package com.renrilin.engine.diag;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;

/** Mounted by the UI server. The base REST handler: it needs a token and answers 405 to every method. */
public class EngineDiagnosticRestHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;

    public EngineDiagnosticRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }
}
