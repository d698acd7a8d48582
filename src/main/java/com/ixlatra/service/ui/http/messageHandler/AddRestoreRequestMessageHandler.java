package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;

/** The /v1/AddRestore handler. For now the base handler: queueing the restore job comes with the backup service. */
public class AddRestoreRequestMessageHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;

    public AddRestoreRequestMessageHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }
}
