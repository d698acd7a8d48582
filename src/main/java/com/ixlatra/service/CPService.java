package com.ixlatra.service;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

/**
 * The agent app: it builds the service tiers, starts them, and is what the rest of the agent reaches as "app".
 */
public class CPService {

    // ---- UI: one HTTP token authorizer, reached both directly and through the UI controller ----

    private final HttpTokenAuthorizer httpTokenAuthorizer = new HttpTokenAuthorizer(this);
    private final UIController ui = new UIController(httpTokenAuthorizer);

    public UIController getUI() {
        return ui;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return httpTokenAuthorizer;
    }

    // ---- end of UI ----
}
