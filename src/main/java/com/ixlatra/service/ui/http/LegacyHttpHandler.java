/*
 * Serves the older UI message endpoint. The path segment after the handler names one of two
 * message classes, the body is parsed with Gson into that class, and the message goes either to
 * the login flow or to the shared add-restore routine. Before logging in, an unauthorized device
 * may ask the migration self-service client whether the user must choose a device; if so, a fresh
 * token and the pending state are stored instead of logging in. Every answer then passes through
 * complete, which reads a ResponseMessageHandler annotation on the response class and lets that
 * handler add to the response before it is serialised.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.http.messageHandler.AddRestoreRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.ui.message.JsonRequestMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.service.IApiClientRuntime;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceClient;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceState;
import com.lorbetec.service.migration.SelfServiceCheckOutcome;
import com.lorbetec.service.migration.SelfServiceCheckStatus;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The /v0 handler of the JSON UI messages: {@code POST /v0/<message class name>} with the message as JSON is
 * answered with the message's response as JSON. A login needs no token; the others do.
 */
public class LegacyHttpHandler extends ARestHandler {
    private static final long serialVersionUID = 1L;
    /**
     * Lookup from simple class name to message type; a path naming any other class is rejected as
     * a bad request, and Map.of makes the table fixed.
     */
    private static final Map<String, Class<? extends JsonRequestMessage>> MESSAGES = Map.of(
            LoginRequestMessage.class.getSimpleName(), LoginRequestMessage.class,
            AddRestoreMessage.class.getSimpleName(), AddRestoreMessage.class);
    /** As long as a login may take: connect, rules, login and apply, each within the peer wait, and a margin. */
    private static final long LOGIN_STEP_COUNT = 4;
    /**
     * Added once to the total login wait passed to authorizeAndWait, which is four peer waits plus
     * this margin, e.g. 4 × 60,000 + 30,000 = 270,000 if the peer wait were 60,000.
     */
    private static final long LOGIN_MARGIN_MILLIS = 30_000;

    public LegacyHttpHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse getResponse(final HttpServletRequest request) throws CommandException {
        // Only POST is served here; any other method leaves through MethodNotAllowedException with
        // 405 before anything is read.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            throw new MethodNotAllowedException(request.getMethod());
        }
        // A missing path info becomes the empty string, which maps to no message and so yields
        // 400; only one leading slash is stripped, so "/LoginRequestMessage" gives the key
        // LoginRequestMessage.
        final String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
        final Class<? extends JsonRequestMessage> type = MESSAGES.get(name);
        if (type == null) {
            throw new BadRequestException("Unknown message: " + name);
        }
        // Message types marked IHttpNoAuthLegacyMessage skip the token check, as does a service
        // with HTTP auth disabled; the check runs before the body is parsed.
        if (!IHttpNoAuthLegacyMessage.class.isAssignableFrom(type) && !isHttpAuthDisabled()) {
            checkAuthorized(request);
        }
        // One Gson from RestJsonBuilder both reads the request and writes the response, so both
        // sides share its settings.
        final Gson gson = new RestJsonBuilder().create();
        final JsonRequestMessage message;
        try {
            message = gson.fromJson(convertStreamToString(request.getInputStream()), type);
        } catch (final IOException e) {
            // A read failure is rethrown unchecked, since getResponse declares only
            // CommandException.
            throw new UncheckedIOException("Unable to read the request body", e);
        }
        // Gson gives null for an empty body, and that case becomes 400 here instead of reaching
        // dispatch.
        if (message == null) {
            throw new BadRequestException("No message in the request body");
        }
        // A new session is attached before dispatch, so no state from an earlier request is
        // reused.
        message.setSession(new HttpSession());
        // MESSAGES holds just two types, so anything that is not a login is an AddRestoreMessage,
        // and the cast holds as long as the table stays as it is.
        final IHttpMessage response = message instanceof LoginRequestMessage login
                ? login(login)
                : AddRestoreRequestMessageHandler.addRestore(app, (AddRestoreMessage) message);
        // complete runs after the answer is built and before it is serialised, so anything its
        // handler adds, such as a token, reaches the JSON.
        complete(message, response);
        return new HttpResponse(gson.toJson(response));
    }

    /**
     * A UI login. A device not yet authorized first asks the authority, with the user token the login carries,
     * whether the user should pick one of their devices to migrate from; if so the login pauses with the devices
     * offered and a token for the selection. Otherwise the login runs and is answered when it completes.
     */
    private LoginResponseMessage login(final LoginRequestMessage login) throws CommandException {
        final String userToken = login.getSsoAuthToken();
        // The migration check runs only when the device is not yet authorized and the login
        // carries a non-blank user token; otherwise the login goes straight to authorizeAndWait.
        if (!app.getModel().isAuthorized() && userToken != null && !userToken.isBlank()) {
            final SelfServiceCheckOutcome outcome = DependencyInjectionBridge
                    .getDependency(DeviceMigrationSelfServiceClient.class).checkSelfServiceMigration(userToken, app.getMyGuid());
            // Only a successful check with status SELECTION_REQUIRED pauses the login; a failed
            // check or any other status falls through to a normal login, so a check that fails
            // does not stop it.
            if (outcome instanceof SelfServiceCheckOutcome.Success success
                    && success.getResponse().getStatus() == SelfServiceCheckStatus.SELECTION_REQUIRED) {
                return pauseForSelection(login, userToken, success);
            }
        }
        try {
            // Waits for the login within four peer waits plus the margin; running out of that time
            // surfaces as TimeoutException.
            return Authorizer.authorizeAndWait(login, LOGIN_STEP_COUNT
                    * PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue() + LOGIN_MARGIN_MILLIS);
        } catch (final TimeoutException e) {
            // A timeout is not an HTTP error: the client gets a normal 200 login response carrying
            // CPC_UNAVAILABLE.
            final LoginResponseMessage response = new LoginResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE);
            return response;
        }
    }

    /**
     * Stores the pending login, the user token, the offered devices, this device's GUID and a
     * newly created token value in the shared self-service state. It answers with that token and
     * the check result as JSON, so the UI can make the selection and authenticate its next call.
     */
    private LoginResponseMessage pauseForSelection(final LoginRequestMessage login, final String userToken,
                                                   final SelfServiceCheckOutcome.Success check) {
        final DeviceMigrationSelfServiceState state = DependencyInjectionBridge.getDependency(DeviceMigrationSelfServiceState.class);
        // The token is created first because its value is stored with the state and returned in
        // the response.
        final AuthTokenStore.AuthToken token = httpAuthorizer.createToken();
        state.set(login, userToken, check.getResponse().getDevices(), app.getMyGuid(), token.getValue());
        // A selection token that expires takes the pending selection with it.
        httpAuthorizer.registerAuthTokenRemovedListener(token, removed -> state.clear());
        final LoginResponseMessage response = new LoginResponseMessage();
        response.setHttpToken(token.getValue());
        // The check response is nested as a JSON string, not as an object, and is built with the
        // same RestJsonBuilder settings.
        response.setSelfServiceCheckJson(new RestJsonBuilder().create().toJson(check.getResponse()));
        return response;
    }

    /** Lets the response's handler complete it, e.g. add the HTTP token to a successful login. */
    private void complete(final JsonRequestMessage request, final IHttpMessage response) throws CommandException {
        // Only response classes annotated with ResponseMessageHandler are completed; any other
        // response goes out as built.
        final ResponseMessageHandler handler = response.getClass().getAnnotation(ResponseMessageHandler.class);
        if (handler == null) {
            return;
        }
        try {
            // The handler class needs a public constructor taking (IApiClientRuntime, CPService);
            // a new instance is made for each response, and the app's runtime is passed cast to
            // IApiClientRuntime.
            handler.value().getConstructor(IApiClientRuntime.class, CPService.class)
                    .newInstance((IApiClientRuntime) app.getRuntime(), app).handle(request, response);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing constructor or one that throws, become an
            // unchecked IllegalStateException naming the response class; a CommandException from
            // handle passes through unchanged.
            throw new IllegalStateException("Unable to complete " + response.getClass().getSimpleName(), e);
        }
    }
}
