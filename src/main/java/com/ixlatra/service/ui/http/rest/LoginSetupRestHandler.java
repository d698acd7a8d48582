package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A rest handler that is used during login to the service so that information can be retrieved BEFORE authorizing.
 */
public class LoginSetupRestHandler extends ARestHandler {

    private static final long serialVersionUID = -4699044381917096927L;

    private static final Logger log = LoggerFactory.getLogger(LoginSetupResponse.class);

    /**
     * Caps the replace-device wait at 11000 ms so a stuck replacement cannot block login for long.
     */
    private final static long REPLACE_DEVICE_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(11);

    private final Gson gson = new RestJsonBuilder()
            .create();
    /**
     * Injected as a supplier so the migration check can be replaced; the public constructor uses
     * Authorizer.
     */
    private final BooleanSupplier authorizedDeviceMigrationInProgress;

    public LoginSetupRestHandler(final CPService app, final HttpTokenAuthorizer httpAuth) {
        this(app, httpAuth, Authorizer::isAuthorizedDeviceMigrationInProgress);
    }

    LoginSetupRestHandler(
            final CPService app,
            final HttpTokenAuthorizer httpAuth,
            final BooleanSupplier authorizedDeviceMigrationInProgress) {
        super(app, httpAuth);
        this.authorizedDeviceMigrationInProgress = authorizedDeviceMigrationInProgress;
    }

    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException, JsonParseException {
        final DeploymentService deploymentService = DependencyInjectionBridge.getDependency(DeploymentService.class);
        final CustomizationUniversalService customizationService = DependencyInjectionBridge.getDependency(CustomizationUniversalService.class);
        // While a deployment or customization is running, the handler returns 503 with a
        // DELAY_LOGIN error. The waits, the alert clearing and the status build are all skipped.
        if (deploymentService.isDeploying() || customizationService.isProcessing()) {
            log.debug("Login purposefully delayed due to ongoing work, returning {}", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            final String body = gson.toJson(new LoginSetupDelayResponse());
            return new HttpResponse(HttpServletResponse.SC_SERVICE_UNAVAILABLE, body);
        }

        // If replace device is in progress, wait for auth to be complete, but to prevent any issue from being so bad we block the login request,
        // only wait for a limited amount of time.
        waitForReplaceDevice();
        // The waits run one after the other. The worst case is 11000 ms plus the handover wait
        // before the response is built.
        waitForAuthorizedDeviceMigration();

        final String appCode = params.getStringOptional("appCode");
        // The match is exact and case-sensitive. Only "CPD" marks the new alert as read.
        if (appCode != null && "CPD".equals(appCode)) {
            // This marks the alert to be removed from the GUI and generally provides the illusion that the user has "read" the alert
            app.getModel().getAlerts().clearNewAlert();
            // Saved so the cleared alert persists beyond this request.
            app.getModel().save();
        }

        final ApplicationStatusMessage applicationStatusMessage = runtime.run(new ApplicationStatusMessageBuildCmd());

        // intentionally create a separate class that contains the values we want to return to the client. It is not desirable
        // to expose the entire ApplicationStatusMessage via this REST API because the contents may change without notice.
        final LoginSetupResponse response = new LoginSetupResponse(applicationStatusMessage);
        // Read again after the waits, so it reports the state as it is now, not as it was at the
        // earlier check.
        response.authorizedDeviceMigrationInProgress = authorizedDeviceMigrationInProgress.getAsBoolean();

        // raw address/port
        final AuthorityLocation authorityLocation = app.getConfig().servicePeer.authority.getValue();
        // With no authority configured, the address fields stay null and the port stays 0.
        if(authorityLocation != null) {
            response.authorityAddress = authorityLocation.getAddress();
            response.authorityPort = authorityLocation.getPort();

            // assembled address (address:port)
            response.authorityFullAddress = authorityLocation.getFullAddress();
        }

        // fully assembled authority selector API url
        response.authoritySelectorApiUrl = getAuthoritySelectorApiUrl();

        final Enum<?> reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        if (reauthorizeError != null) {
            response.reauthorizeError = reauthorizeError;
        }

        // Include this info at login time: it is not subject to change, can be known by the UI
        // immediately and saves us from having it check a second time.
        response.remoteUI = AHttpHandler.isRemoteUISession(request);

        final String jsonResponse = gson.toJson(response, LoginSetupResponse.class);
        return new HttpResponse(jsonResponse);
    }

    private String getAuthoritySelectorApiUrl() {
        return DependencyInjectionBridge.getDependency(UniversalStorageService.class).getAuthoritySelectorApiUrl();
    }

    /**
     * No authorization required to login.
     */
    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        // do nothing
    }

    private void waitForReplaceDevice() {
        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        // The handler waits only while a replacement is running and the model is not yet
        // authorized. Otherwise it returns at once.
        if (model.getReplaceDeviceModel().isInProgress()
                && !model.isAuthorized()) {
            waitForAuthorized("replace device", REPLACE_DEVICE_WAIT_MILLIS);
        }
    }

    private void waitForAuthorizedDeviceMigration() {
        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        if (authorizedDeviceMigrationInProgress.getAsBoolean()
                && !model.isAuthorized()) {
            waitForAuthorized("authorized device migration", Authorizer.authorizedDeviceMigrationHandoverWaitMillis());
        }
    }

    private void waitForAuthorized(final String logContext, final long timeoutMillis) {
        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        final CountDownLatch latch = Authorizer.getLatch(false);
        try {
            // Returns false on timeout. The login proceeds either way; a timeout is only logged.
            final boolean triggered = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!triggered) {
                if (!model.isAuthorized()) {
                    log.error("Expected app model to be authorized after {} but timed out", logContext);
                } else {
                    // Authorization was set, but the latch was not counted down before the
                    // timeout.
                    log.debug("CountDownLatch took the full {} ms to wait for authorized to be set while waiting on {}", timeoutMillis, logContext);
                }
            }
        } catch (final InterruptedException ie) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new CommandException(ie);
        }
    }

    /**
     * The response class that's returned by this handler. It is not desirable to expose the entire ApplicationStatusMessage
     * via this REST API because the contents may change without notice.
     */
    private static final class LoginSetupResponse extends ARestResponse {
        /**
         * These fields are serialized by Gson, so renaming, adding or removing one changes the
         * JSON the client receives.
         */
        private long guid;
        private String productVersion;
        private String buildNumber;
        private String locale;
        private boolean authenticated;
        private boolean authorizedDeviceMigrationInProgress;
        private String osHostname;
        private String username;
        private String firstName;
        private String lastName;
        private String authorityAddress;
        private int authorityPort;
        private String authorityFullAddress;
        private String authoritySelectorApiUrl;
        private Enum<?> reauthorizeError;
        private boolean remoteUI;

        /**
         * Copies the values to return to the client out of the given status message.
         *
         * @param status an instance of an ApplicationStatusMessage to use to build the response.
         */
        public LoginSetupResponse(final ApplicationStatusMessage status) {
            this.guid = status.getGuid();
            this.productVersion = status.getProductVersion();
            this.buildNumber = status.getBuildNumber();
            this.locale = status.getLocale();
            // "authenticated" is taken from the status message's authorized flag.
            this.authenticated = status.isAuthorized();
            this.osHostname = status.getOsHostname();
            this.username = status.getUsername();
            this.firstName = status.getFirstName();
            this.lastName = status.getLastName();
        }
    }

    /**
     * The body holds only the DELAY_LOGIN error, which tells the client to retry the login later.
     */
    private static final class LoginSetupDelayResponse extends ARestResponse {
        private static enum Error {
            DELAY_LOGIN
        }

        public LoginSetupDelayResponse() {
            super.addError(Error.DELAY_LOGIN);
        }
    }
}
