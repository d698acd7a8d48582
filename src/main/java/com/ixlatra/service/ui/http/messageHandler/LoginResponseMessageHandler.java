/*
 * After a login response is built, attaches a new HTTP auth token to a successful response that
 * has none, unless HTTP auth is disabled. The token comes from the UI's HttpTokenAuthorizer, so it
 * is already in the store and valid.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

public class LoginResponseMessageHandler extends AResponseMessageHandler {
    public LoginResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage requestMessage, IHttpMessage responseMessage) throws CommandException {
        if (!app.getUI().isHttpAuthDisabled()) {
            LoginResponseMessage response = (LoginResponseMessage) responseMessage;
            // A response that already carries a token keeps it, so no second token is added to the
            // store for the same login.
            if (response.isSuccess() && response.getHttpToken() == null) {
                final AuthTokenStore.AuthToken token = app.getUI().getHttpTokenAuthorizer().createToken();
                response.setHttpToken(token.getValue());
            }
        }
    }
}
