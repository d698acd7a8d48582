/*
 * Inherits routing unchanged; after checkAuthorized, GET, POST and PUT fall to the base defaults
 * and any other verb to the final throw, all giving 405.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/** Mounted by the UI server. The base REST handler: it needs a token and answers 405 to every method. */
public class GeneralSettingsRestHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;

    public GeneralSettingsRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }
}
