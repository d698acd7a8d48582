/*
 * Handles the PUT that completes a login paused for self-service device migration. The pending
 * selection lives in a shared DeviceMigrationSelfServiceState and must be bound to the request's
 * HTTP token unless HTTP auth is off. An empty choice replays the saved login request as is. A
 * chosen offered device is flagged through the migration client and deauthorized, and the
 * migration guid is set on the saved request before the replay. A successful replay returns the
 * login JSON with a new HTTP token and clears the state and old token.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceClient;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceError;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceState;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public class DeviceMigrationSelfServiceRestHandler extends ARestHandler {
    private static final Logger log = LoggerFactory.getLogger(DeviceMigrationSelfServiceRestHandler.class, "MIG:: ");
    private static final long serialVersionUID = -3814752690219307548L;
    /** Number of login steps the finalize login timeout allows for */
    private static final int FINALIZE_LOGIN_STEP_COUNT = 4;
    /**
     * Fixed slack added on top of the per-step wait; finalizeLogin shows the total.
     */
    private static final long FINALIZE_LOGIN_MARGIN_MILLIS = 30_000;
    /** How many times to attempt completing the login after the self-service device selection */
    private static final int MAX_FINALIZE_LOGIN_ATTEMPTS = 4;

    public DeviceMigrationSelfServiceRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse getResponse(final HttpServletRequest req) throws CommandException {
        // Authorization is checked before the method, so an unauthorized non-PUT request fails on
        // authorization first.
        if (!isHttpAuthDisabled()) {
            checkAuthorized(req);
        }

        if (!"PUT".equalsIgnoreCase(req.getMethod())) {
            throw new MethodNotAllowedException(req.getMethod());
        }

        // The token from the request identifies the login attempt the pending selection belongs to.
        final AuthTokenStore.AuthToken requestToken = httpAuthorizer.getToken(req);
        try {
            // The whole body is read into memory; a read failure is rethrown unchecked rather than
            // as a CommandException.
            final String json = AHttpHandler.convertStreamToString(req.getInputStream());
            return put(new BodyParams(json), requestToken);
        } catch (final IOException e) {
            throw new RuntimeException("Unable to read request body", e);
        }
    }

    /**
     * The id-based PUT path is refused; only getResponse reaches the private put, because it needs
     * the request's token.
     */
    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        throw new MethodNotAllowedException("PUT");
    }

    private HttpResponse put(final BodyParams params, final AuthTokenStore.AuthToken requestToken) throws CommandException, JsonParseException {
        // fail early if a non-blank body is not a JSON object
        requireJsonObjectBody(params);

        // The selection is shared state, not per request, so only one pending selection exists at
        // a time for all callers.
        final DeviceMigrationSelfServiceState.PendingSelection pending = getState().get();
        // If there isn't a valid pending selection for the token of the request,
        // then there is nothing that this PUT can act upon.
        // Just return an error.
        if (pending == null || !isBoundToken(pending, requestToken)) {
            log.warn("PUT DeviceMigrationSelfService: nothing pending for this login, cannot act on selection.");
            throw new CommandException(DeviceMigrationSelfServiceError.NOTHING_PENDING,
                    "No self-service device migration selection is pending.");
        }

        // An absent, null, blank or unreadable field selects Add New Device; a number field such
        // as 12345 arrives as the text "12345".
        final String selectedComputerGuid = params.getStringOptional("selectedComputerGuid");
        final LoginRequestMessage originalLoginRequest = pending.getOriginalLoginRequest();
        if (StringUtils.isBlank(selectedComputerGuid)) {
            log.trace("PUT DeviceMigrationSelfService: Add New Device selected.");
            // Clearing before the replay means a failed replay leaves nothing pending, so a retry
            // with the same token gets NOTHING_PENDING; the old token is also removed.
            clearStateAndToken(pending);

            return finalizeLogin(originalLoginRequest);
        }

        log.trace("PUT DeviceMigrationSelfService: existing device selected, guid={}", selectedComputerGuid);
        final long targetComputerGuid;
        try {
            // The numeric parse is only for deauthorization; the offer check compares the
            // submitted text, so "007" parses to 7 but will not equal an offered "7".
            targetComputerGuid = Long.parseLong(selectedComputerGuid);
        } catch (final NumberFormatException e) {
            log.warn("Non-numeric selectedComputerGuid={}, rejecting selection.", selectedComputerGuid);
            throw new CommandException(CPErrors.Global.SYSTEM, "Invalid selectedComputerGuid.");
        }
        final boolean isOfferedDevice = pending.getDevices().stream()
                .anyMatch(device -> device.getComputerGuid().equals(selectedComputerGuid));
        // Only accept a selectedComputerGuid that the user was actually offered.
        // This will ensure they weren't hitting other API endpoints directly to construct
        // a selection. The selected computer guid must be one of the options they were provided
        // in the collision response.
        if (!isOfferedDevice) {
            log.warn("selectedComputerGuid={} was not one of the devices offered for this selection, rejecting.",
                    selectedComputerGuid);
            throw new CommandException(CPErrors.Global.SYSTEM, "Invalid selectedComputerGuid.");
        }

        // The device is flagged before it is deauthorized, and a blank migration guid aborts
        // before any deauthorization.
        final String deviceMigrationGuid = selfServiceClient()
                .flagForSelfServiceMigration(
                        pending.getUserToken(),
                        selectedComputerGuid,
                        pending.getCandidateComputerGuid());

        if (StringUtils.isBlank(deviceMigrationGuid)) {
            log.warn("Unable to flag device for self-service migration, aborting login; selectedComputerGuid={}", selectedComputerGuid);
            throw new CommandException(CPErrors.Global.SYSTEM, "Unable to flag selected device for self-service migration.");
        }

        // On this failure, as on any later exception, the pending selection and token remain,
        // because clearStateAndToken runs only after finalizeLogin returns.
        final boolean deauthorized = app.deauthorizeWithGuid(targetComputerGuid, true, null, "Self-service device migration");
        if (!deauthorized) {
            log.warn("Timed out deauthorizing selectedComputerGuid={}, aborting login.", selectedComputerGuid);
            throw new CommandException(CPErrors.Global.SYSTEM, "Unable to deauthorize selected device.");
        }

        // This modifies the stored request object itself, so the guid is part of every replay
        // attempt.
        originalLoginRequest.setSelfServiceMigrationGuid(deviceMigrationGuid);
        final HttpResponse response = finalizeLogin(originalLoginRequest);
        clearStateAndToken(pending);
        return response;
    }

    private void requireJsonObjectBody(final BodyParams params) throws BadRequestException {
        final String rawJson = params.getRawJson();
        // A blank body is let through here; the later optional lookup then finds no guid, which
        // selects Add New Device.
        if (StringUtils.isBlank(rawJson)) {
            return;
        }

        try {
            // Forces the parse; malformed JSON raises JsonParseException, and a non-object root
            // such as [] raises IllegalStateException. Either becomes a bad request.
            params.getRootObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new BadRequestException("Request body must be a JSON object.", e);
        }
    }

    private boolean isBoundToken(final DeviceMigrationSelfServiceState.PendingSelection pending, final AuthTokenStore.AuthToken requestToken) {
        // With HTTP auth disabled, any request may act on the pending selection.
        if (isHttpAuthDisabled()) {
            return true;
        }

        // A request that carries no token never matches.
        return requestToken != null && requestToken.equals(new AuthTokenStore.AuthToken(pending.getToken()));
    }

    private void clearStateAndToken(final DeviceMigrationSelfServiceState.PendingSelection pending) {
        getState().clear();
        httpAuthorizer.removeTokenAndUnregister(new AuthTokenStore.AuthToken(pending.getToken()));
    }

    private HttpResponse finalizeLogin(final LoginRequestMessage originalLoginRequest) throws CommandException {
        // If the property yields 60,000, the timeout is 4 × 60,000 + 30,000 = 270,000 ms per
        // attempt.
        final long finalizeLoginTimeoutMillis = (FINALIZE_LOGIN_STEP_COUNT * PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue()) + FINALIZE_LOGIN_MARGIN_MILLIS;

        LoginResponseMessage response = null;
        // Up to four attempts: the loop stops on success or on any error other than
        // REATTEMPT_LOGIN. If all four ask for a reattempt, the last failed response reaches the
        // check below. A timeout on any attempt throws at once, with no further attempts.
        for (int attempt = 1; attempt <= MAX_FINALIZE_LOGIN_ATTEMPTS; attempt++) {
            try {
                response = Authorizer.authorizeAndWait(originalLoginRequest, finalizeLoginTimeoutMillis);
            } catch (final TimeoutException e) {
                log.warn("Timed out finalizing login after device migration selection.", e);
                throw new CommandException(DeviceMigrationSelfServiceError.LOGIN_FAILED, "Timed out finalizing login.");
            }

            if (response.isSuccess() || !response.isError(CPErrors.Login.REATTEMPT_LOGIN)) {
                break;
            }

            log.info("Reattempting login after device migration selection (attempt {} of {}), errors={}",
                    attempt, MAX_FINALIZE_LOGIN_ATTEMPTS, response.getErrors());
        }

        if (!response.isSuccess()) {
            log.warn("Failed to finalize login after device migration selection. errors={}", response.getErrors());
            throw new CommandException(DeviceMigrationSelfServiceError.LOGIN_FAILED, "Failed to finalize login.");
        }

        // A fresh token is issued for the completed login; the pending selection's token is
        // removed separately by clearStateAndToken.
        if (!isHttpAuthDisabled()) {
            final AuthTokenStore.AuthToken token = httpAuthorizer.createToken();
            response.setHttpToken(String.valueOf(token.getValue()));
        }

        return new HttpResponse(response.toJson());
    }

    private DeviceMigrationSelfServiceState getState() {
        // Resolved on every call, so getState().get() and clear() act on whatever instance the
        // bridge currently supplies.
        return DependencyInjectionBridge.getDependency(DeviceMigrationSelfServiceState.class);
    }

    private DeviceMigrationSelfServiceClient selfServiceClient() {
        return DependencyInjectionBridge.getDependency(DeviceMigrationSelfServiceClient.class);
    }
}
