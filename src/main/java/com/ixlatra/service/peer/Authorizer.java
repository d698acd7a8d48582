/*
 * Runs one login, registration or reauthorization against the authority peer on a worker thread,
 * plus a planned device-migration trigger that reuses the same login code. Static entry points
 * check their inputs and start an Authorizer. Its doWork connects, fetches authorization rules,
 * sends a login message and acts on the returned error set. On success it then syncs config, keys,
 * the social network, alerts and events, and finish reports the collected uiResponse to the UI or
 * to a waiting future. A static ReentrantLock, inProgress, serializes whole authorizations and
 * run(), and registered latches are released when an authorization reaches the end of its success
 * path.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.ComputerType;
import com.ixlatra.common.MigrationToolType;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.peer.BlockingRequesterFactory;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.authorityAddressFallback.ClearAuthorityFallbackAddressesCmd;
import com.ixlatra.service.command.CliExecutor;
import com.ixlatra.service.event.AuthorizedEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.login.DuplicateGuidCounterIncrementAndGetCmd;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.compliance.ComplianceUpdateApiCmd;
import com.renrilin.service.crypto.CryptoConfigurator;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.datakey.ArchiveDataKeysUpdateApiCmd;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.settings.SettingsNotAvailableException;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.test.TestBus;
import com.renrilin.test.TestBusEvent;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;
import com.lorbetec.service.migration.AuthorizedDeviceMigrationResult;
import com.lorbetec.service.migration.DeviceMigrationService;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Each instance carries one attempt: the constructor fixes its mode, doWork fills uiResponse with
 * errors, and finish reports that response and uses handleException's SYSTEM error when doWork
 * throws. The base worker is started with start() and is stopped explicitly on every exit of
 * doWork.
 */
public class Authorizer extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(Authorizer.class, "AUTH:: ");
    /**
     * 2 * 60 * 1000 = 120000 ms (two minutes), used by the static authorize in place of the
     * configured property whenever the model is in reauthorize mode.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 2 * 60 * 1000;
    /**
     * Delay before the asynchronous migration trigger starts, so a response sent just before it
     * can go out first; it is also the first term of the handover wait bound.
     */
    private static final long AUTHORIZED_MIGRATION_RESPONSE_FLUSH_DELAY_MILLIS = 750L;
    /**
     * 15 * 60 * 1000 = 900000 ms (15 minutes) is the fixed part of a retry interval, and the
     * random addition below is capped by the same 900000.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000;
    private static final long REAUTH_RETRY_MAX_RANDOM_INTERVAL_ADDITION = REAUTH_RETRY_INTERVAL;
    /**
     * Set once through setApp; static entry points and both constructors dereference it, so setApp
     * must run before any authorization starts.
     */
    private static CPService app;
    /**
     * Created with the worker; finish logs its elapsed time in the END line.
     */
    private final Stopwatch sw = new Stopwatch();

    /**
     * True whenever no password was given, which covers reauthorize, forced authorization and the
     * migration trigger worker.
     */
    private final boolean autoAuthorize; // Running as a part of reauthorize
    /**
     * Registration is only possible with a non-blank password; without one the attempt is treated
     * as an automatic login.
     */
    private final boolean register;
    private final boolean autoRegister;
    private final String username;
    private final String clearTextPassword;
    private final String firstName;
    private final String lastName;
    private final String regKey;

    /**
     * Null for every attempt not started by a UI login request; finish only answers the UI
     * directly when it is set.
     */
    private final LoginRequestMessage uiRequest;
    /**
     * Replaced by connectCPC with the connected peer, or null when the connection fails.
     */
    private RemotePeer cpcPeer;
    /**
     * Only the forced-authorization constructor sets this; doWork then uses it instead of sending
     * its own login message.
     */
    private final CPCLoginResponseMessage cpcForceLoginResponse;
    /**
     * Only authorizeAndWait supplies a future; finish completes it with uiResponse.
     */
    private final CompletableFuture<LoginResponseMessage> resultFuture;
    private final long waitTimeMillis;

    private final ICode42CryptoFallback cryptoFallback = DependencyInjectionBridge.getDependency(ICode42CryptoFallback.class);
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();
    /**
     * Cleared when updating the social network changes the authority's GUID; that suppresses
     * PeerReadyEvent and the config push, and defers an HTTP login response.
     */
    private boolean cpcStillConnected = true; // unless the authority changed during login
    /**
     * Set when the authority acknowledges a migration GUID, either from the UI request or after a
     * redirect; finish then starts the data migration on success.
     */
    private boolean proactiveMigration = false; // did this authorization involve proactive migration?
    private String  deviceMigrationGuid = null; // the device migration GUID, if any
    /**
     * Stopwatch of the latest auto-register attempt; null means none is running, which lets the 30
     * second gate pass and lets finish retry at once.
     */
    private static final AtomicReference<Stopwatch> lastAutoRegister = new AtomicReference<>(null);
    /**
     * Held by doWork for the whole authorization and by run() around a caller's task;
     * waitForInProgress only probes it to wait for a holder to finish.
     */
    private static final ReentrantLock inProgress = new ReentrantLock();
    /**
     * Shared counter for thread names, so login workers and migration threads get distinct
     * suffixes such as AUTH-1 and AUTH-MIG-2.
     */
    private final static AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * Non-final and package-visible so the sleeps in connectCPC and the migration retry loop go
     * through a replaceable helper.
     */
    static ThreadUtils threadUtils = new ThreadUtils();
    /**
     * Receives an AuthorizationCompletedEvent from every finish, carrying the error ids of that
     * attempt.
     */
    static final TestBus testBus = new TestBus();
    /**
     * Latches handed out by getLatch; all of them are counted down in order when a doWork
     * completes its success path, while failed attempts leave them waiting.
     */
    private static final List<CountDownLatch> latches = Collections.synchronizedList(new ArrayList<CountDownLatch>());
    /**
     * Set when an HTTP UI login ended after an authority change; the next finish without a UI
     * request broadcasts its own response and clears the flag.
     */
    private static final AtomicBoolean waitForReauthorizeToSendLoginResponse = new AtomicBoolean(false);
    /**
     * True while a planned CP to CP device migration trigger is running. Reset when the trigger finishes
     * or immediately, if starting it fails.
     */
    private static final AtomicBoolean authorizedDeviceMigrationInProgress = new AtomicBoolean(false);
    /*
     * *******************
     * UNIT TEST VARIABLES
     * *******************
     */
    private static BlockingRequesterFactory blockingRequesterFactory = new BlockingRequesterFactory();
    /**
     * The trigger loop makes at most four attempts, sleeping TRIGGER_RETRY_DELAY_MILLIS between
     * them, so three pauses at most.
     */
    private static final int MAX_TRIGGER_ATTEMPTS = 4;
    private static final long TRIGGER_RETRY_DELAY_MILLIS = 2_000L;
    /**
     * Wait time of the migration trigger worker, used for its connectCPC call; its login itself
     * uses the configured login wait.
     */
    private static final long TRIGGER_REQUEST_WAIT_MILLIS = 2_500L;
    /**
     * Last login message built by executeLogin, stored before sending so doWork can pair it with
     * the response; stays null for a forced authorization because no login is sent.
     */
    private CPCLoginMessage lastRequest;
    /**
     * Password hash of the latest manual login; reset to null on each executeLogin call and handed
     * to app.authorize, so automatic logins pass null.
     */
    private String lastPasswordHashV1;

    /**
     * Derives all mode flags from the arguments. Example: reauthorize passes a null password and
     * no request, giving autoAuthorize true, register false and autoRegister false; autoRegister()
     * passes register true with the configured password and key and no request, giving
     * autoRegister true when all three values are non-blank.
     */
    private Authorizer(boolean register, String username, String clearTextPassword, String regKey,
                       String firstName, String lastName, LoginRequestMessage requestMessage, CPService app, long waitTimeMillis,
                       CompletableFuture<LoginResponseMessage> resultFuture) {

        // Thread names come from the shared counter, one per worker.
        super("AUTH-" + threadCount.getAndIncrement());

        this.autoAuthorize = (StringUtils.isBlank(clearTextPassword));

        this.username = username;
        this.clearTextPassword = clearTextPassword;
        this.uiRequest = requestMessage;
        this.register = (register && StringUtils.isNotBlank(clearTextPassword));
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;

        // Starts with the currently known authority peer; doWork immediately replaces it through
        // connectCPC.
        this.cpcPeer = app.getPeer().getCPC();
        this.waitTimeMillis = waitTimeMillis;
        // Null so doWork sends its own login message rather than reusing a pushed response.
        this.cpcForceLoginResponse = null;
        this.resultFuture = resultFuture;

        // Automatic registration means no UI request, registration still enabled, and a non-blank
        // password, username and registration key.
        this.autoRegister = (uiRequest == null && this.register && StringUtils.isNotBlank(this.clearTextPassword)
            && StringUtils.isNotBlank(this.username) && StringUtils.isNotBlank(this.regKey));
    }

    /**
     * Builds a worker from a login response the authority pushed, so doWork skips sending a login
     * and treats the attempt as automatic.
     */
    private Authorizer(CPCLoginResponseMessage msg) {
        super("AUTH-" + threadCount.getAndIncrement());

        this.autoAuthorize = true;

        final int userId = msg.getUserId();
        final CPCSocialNetworkChangedMessage social = msg.getSocial();
        // The username comes from the social network in the message when present, otherwise from
        // the locally stored social network model.
        if (social != null) {
            this.username = social.getUser(userId).getUsername();
        } else {
            this.username = app.getModel().getSocial().getUser(userId).getUsername();
        }
        this.clearTextPassword = null;

        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;

        // Keeps the peer that delivered the message, so later session flags and events refer to
        // that connection.
        this.cpcPeer = msg.getRemotePeer();
        this.cpcForceLoginResponse = msg;
        this.autoRegister = false;
        // Uses the configured login wait, since forced authorization never passes through the
        // static authorize that chooses between waits.
        this.waitTimeMillis = PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
        // No caller waits on a forced authorization, so there is no future to complete.
        this.resultFuture = null;
    }

    /*
     * *****************
     * STATIC MANAGEMENT
     * *****************
     */

    /**
     * Sets the app so this class can use the service.
     */
    public static void setApp(CPService service) {
        // Must be set before any static dispatch or constructor runs, because both read the
        // service from here.
        Authorizer.app = service;
    }

    /**
     * Sets the blockingRequesterFactory for unit testing.
     */
    public static void setBlockingRequesterFactory(BlockingRequesterFactory factory) {
        // Replaces the factory that doWork and executeLogin use to build blocking requests.
        blockingRequesterFactory = factory;
    }

    /* *****************
     * STATIC DISPATCHES
     * *****************/

    public static CPErrors.Error authorize(LoginRequestMessage msg) {
        // Returns only an error found before the worker starts; the real outcome reaches the UI
        // later through finish, because no future is passed.
        return authorize(msg.getUsername(), msg.getPassword(), msg,
            msg.isRegister(), msg.getFirstName(), msg.getLastName(), msg.getRegistrationKey(), null);
    }

    /**
     * Synchronously authorize and wait for the result. Blocks the calling thread until login completes
     * or the timeout expires.
     * <p>
     * The login executes asynchronously on the Authorizer's own thread. When login completes,
     * the {@link #finish()} method completes the returned future with the full LoginResponseMessage,
     * unblocking the caller.
     * <p>
     * This method must NOT be called from the Authorizer's login flow itself (e.g., from
     * {@link #finish()}) as that would deadlock the login thread waiting for itself.
     *
     * @param msg           the login request
     * @param timeoutMillis the maximum time to wait for authorization
     * @return the login response
     * @throws TimeoutException if the login does not complete within the timeout
     */
    public static LoginResponseMessage authorizeAndWait(LoginRequestMessage msg, long timeoutMillis) throws TimeoutException {
        // Completed by finish with the worker's uiResponse once the attempt ends.
        final CompletableFuture<LoginResponseMessage> resultFuture = new CompletableFuture<>();
        final CPErrors.Error earlyError = authorize(msg.getUsername(), msg.getPassword(), msg,
            msg.isRegister(), msg.getFirstName(), msg.getLastName(), msg.getRegistrationKey(), resultFuture);
        // Input errors found before any thread starts are wrapped in a response at once, so the
        // caller never waits for them.
        if (earlyError != null) {
            final LoginResponseMessage response = new LoginResponseMessage();
            response.addError(earlyError);
            return response;
        }
        try {
            // TimeoutException from the future's get passes straight through the throws clause
            // when the login takes longer than timeoutMillis.
            return resultFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as a
            // TimeoutException, so callers need to handle only one checked exception.
            Thread.currentThread().interrupt();
            throw new TimeoutException("Interrupted while waiting for login result: " + e.getMessage());
        } catch (final ExecutionException e) {
            // Exceptional completion of the future is rethrown unchecked with the cause attached.
            throw new RuntimeException("Login failed unexpectedly", e);
        }
    }

    /**
     * With waitForInProgress the caller first waits up to 60 seconds for any running
     * authorization, so the returned latch tracks the next one that completes its success path.
     */
    public static CountDownLatch getLatch(boolean waitForInProgress) {
        if (waitForInProgress) {
            waitForInProgress();
        }

        final CountDownLatch latch = new CountDownLatch(1);
        latches.add(latch);
        return latch;
    }

    /**
     * tryLock followed by an immediate unlock only blocks until the current holder releases, up to
     * 60 seconds; on timeout it returns silently. Because the lock is reentrant, a thread that
     * already holds it passes straight through.
     */
    private static void waitForInProgress() {
        try {
            final boolean locked = inProgress.tryLock(60, TimeUnit.SECONDS);
            if (locked) {
                inProgress.unlock();
            }

        } catch (final InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Does nothing unless the model is in reauthorize mode; a missing username or authority
     * address deauthorizes with INVALID_MODEL rather than attempting a login that cannot succeed.
     */
    public static void reauthorize() {
        if (!app.getModel().isReauthorize()) {
            log.info("REAUTH - SKIP reauthorize");
            return;
        }
        final User user = app.getMyUser();
        final String username = (user != null) ? user.getUsername() : null;
        log.info("REAUTH - username={}", username);

        if (StringUtils.isBlank(username)) {
            log.warn("REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
            return;
        }
        // Assumes the model always holds an authority computer entry; only its address is checked
        // for blank.
        final Computer cpc = app.getCPC();
        if (StringUtils.isBlank(cpc.getAddress())) {
            log.warn("REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without a cpc address.");
            return;
        }

        // NOT A MANUAL LOGIN
        authorize(username, null, null, false, null, null, null, null);
    }

    /**
     * Triggers device migration to the given target so the user does not
     * need to log out and back in. Runs on its own thread after a short delay
     * that lets a preceding response go out first.
     */
    public static void triggerAuthorizedDeviceMigrationAsync(final long sourceComputerGuid, final String deviceMigrationGuid) {
        // Sets the in-progress flag before the thread exists, so
        // isAuthorizedDeviceMigrationInProgress is already true when this method returns; if
        // clearing an old result fails, the exception reaches the caller and no thread starts.
        beginAuthorizedDeviceMigration();
        // Non-daemon thread that waits briefly, runs the trigger and records its outcome, clearing
        // the flag in its finally.
        final Thread t = new Thread(() -> {
            try {
                try {
                    // The 750 ms flush delay; an interrupt restores the flag and the trigger still
                    // runs.
                    Thread.sleep(AUTHORIZED_MIGRATION_RESPONSE_FLUSH_DELAY_MILLIS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                triggerAuthorizedDeviceMigrationAndRecordOutcome(sourceComputerGuid, deviceMigrationGuid);
            } finally {
                // Cleared on every path, including runtime failures already turned into
                // UNEXPECTED_FAILURE.
                authorizedDeviceMigrationInProgress.set(false);
            }
        }, "AUTH-MIG-" + threadCount.getAndIncrement());
        // Non-daemon, so the JVM keeps running until the migration trigger has finished.
        t.setDaemon(false);
        try {
            // If the thread cannot start, the failure is recorded as UNEXPECTED_FAILURE and the
            // flag is cleared at once, as the field's javadoc describes.
            t.start();
        } catch (final RuntimeException e) {
            try {
                recordAuthorizedDeviceMigrationOutcome(sourceComputerGuid, deviceMigrationGuid,
                        AuthorizedDeviceMigrationResult.UNEXPECTED_FAILURE, e);
            } finally {
                authorizedDeviceMigrationInProgress.set(false);
            }
        }
    }

    /**
     * Triggers authorized device migration and records the outcome in app state and logs.
     */
    public static AuthorizedDeviceMigrationResult triggerAuthorizedDeviceMigration(final long sourceComputerGuid, final String deviceMigrationGuid) {
        // Same flag handling as the async variant, but it runs on the caller's thread without the
        // flush delay and returns the result.
        beginAuthorizedDeviceMigration();
        try {
            return triggerAuthorizedDeviceMigrationAndRecordOutcome(sourceComputerGuid, deviceMigrationGuid);
        } finally {
            authorizedDeviceMigrationInProgress.set(false);
        }
    }

    /**
     * Clears a stored reauthorize error only if it is a previous migration result, so earlier
     * trigger failures don't outlive a new attempt while other reauthorize errors stay. If reading
     * or saving the model fails, the flag is reset and the exception rethrown.
     */
    private static void beginAuthorizedDeviceMigration() {
        authorizedDeviceMigrationInProgress.set(true);
        try {
            final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
            final Enum<?> reauthorizeError = model.getAppState().getReauthorizeError();
            if (reauthorizeError instanceof AuthorizedDeviceMigrationResult) {
                model.getAppState().setReauthorizeError(null);
                model.save();
            }
        } catch (final RuntimeException e) {
            authorizedDeviceMigrationInProgress.set(false);
            throw e;
        }
    }

    /**
     * Any RuntimeException from the migration becomes UNEXPECTED_FAILURE, and the outcome is
     * recorded in both cases before returning.
     */
    private static AuthorizedDeviceMigrationResult triggerAuthorizedDeviceMigrationAndRecordOutcome(final long sourceComputerGuid, final String deviceMigrationGuid) {
        AuthorizedDeviceMigrationResult result;
        RuntimeException unexpectedFailure = null;
        try {
            result = performAuthorizedDeviceMigration(sourceComputerGuid, deviceMigrationGuid);
        } catch (final RuntimeException e) {
            result = AuthorizedDeviceMigrationResult.UNEXPECTED_FAILURE;
            unexpectedFailure = e;
        }
        recordAuthorizedDeviceMigrationOutcome(sourceComputerGuid, deviceMigrationGuid, result, unexpectedFailure);
        return result;
    }

    /**
     * Deauthorizes onto the source GUID, restores the login key captured beforehand, then runs the
     * retry loop on a worker that is never started, so doWork, finish and the inProgress lock are
     * not involved.
     */
    private static AuthorizedDeviceMigrationResult performAuthorizedDeviceMigration(final long sourceComputerGuid,
            final String deviceMigrationGuid) {
        final KeyStorage keyStorage = DependencyInjectionBridge.getDependency(KeyStorage.class);
        // Capture the login key so it can be put back after deauthorizing.
        final IArchiveKey loginKeyBeforeDeauthorize = keyStorage.getLoginKey();

        // A false result, which the log treats as a timeout, stops the migration before any login
        // is attempted.
        final boolean deauthorized = app.deauthorizeWithGuid(sourceComputerGuid, true, null,
                "Authorized device migration; deviceMigrationGuid=" + deviceMigrationGuid);
        if (!deauthorized) {
            log.warn("MIG:: Timed out deauthorizing for authorized device migration; sourceComputerGuid={}",
                    sourceComputerGuid);
            return AuthorizedDeviceMigrationResult.DEAUTHORIZE_FAILED;
        }

        // Only a key that existed before deauthorizing is saved back; the automatic login built by
        // executeLogin needs it to send anything.
        if (loginKeyBeforeDeauthorize != null) {
            keyStorage.saveLoginKey(loginKeyBeforeDeauthorize);
        }

        final User user = app.getMyUser();
        final String username = (user != null) ? user.getUsername() : null;
        // Without a username no login message can be built, so this counts as a failed login.
        if (StringUtils.isBlank(username)) {
            log.warn("MIG:: Unable to trigger authorized device migration, missing username.");
            return AuthorizedDeviceMigrationResult.LOGIN_FAILED;
        }

        // A null password makes this an automatic login with the 2500 ms connect wait and no
        // future; it is used only for its instance methods.
        final Authorizer worker = new Authorizer(false, username, null, null, null, null, null, app, TRIGGER_REQUEST_WAIT_MILLIS, null);
        return worker.doTriggerAuthorizedDeviceMigration(deviceMigrationGuid);
    }

    /**
     * Logs the outcome; a non-success outcome is also recorded in app state.
     */
    @VisibleForTesting
    static void recordAuthorizedDeviceMigrationOutcome(final long sourceComputerGuid, final String deviceMigrationGuid,
            final AuthorizedDeviceMigrationResult result, final RuntimeException unexpectedFailure) {
        // Success is only logged; any other result is stored as the reauthorize error and saved,
        // where the next beginAuthorizedDeviceMigration clears it.
        if (result == AuthorizedDeviceMigrationResult.SUCCESS) {
            log.info("MIG:: Authorized device migration trigger finished; sourceComputerGuid={}, deviceMigrationGuid={}, result={}",
                    sourceComputerGuid, deviceMigrationGuid, result);
            return;
        }

        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        model.getAppState().setReauthorizeError(result);
        model.save();
        log.error("MIG:: Authorized device migration trigger failed; sourceComputerGuid={}, deviceMigrationGuid={}, result={}",
                sourceComputerGuid, deviceMigrationGuid, result);
        if (unexpectedFailure != null) {
            // The exception itself is logged only when the outcome came from an unexpected
            // failure.
            log.error("MIG:: Unexpected failure during authorized device migration trigger", unexpectedFailure);
        }
    }

    /**
     * Returns true while a planned CP to CP device migration trigger is running.
     */
    public static boolean isAuthorizedDeviceMigrationInProgress() {
        // Readable by other threads while a trigger runs; it is an AtomicBoolean, so no lock is
        // needed.
        return authorizedDeviceMigrationInProgress.get();
    }

    /**
     * Upper bound for authorized CP to CP migration handover. This covers the delay before dispatch,
     * the bounded retry attempts with their per-attempt login waits, and the pauses between attempts.
     */
    public static long authorizedDeviceMigrationHandoverWaitMillis() {
        // Worst case for one attempt is the trigger wait plus the configured login wait. Example:
        // with a login wait of W ms the result is 750 + 4 * (2500 + W) + 3 * 2000 = 16750 + 4W ms.
        final long maxAttemptDurationMillis = TRIGGER_REQUEST_WAIT_MILLIS
                + PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
        // Four attempts have three pauses between them, 3 * 2000 = 6000 ms.
        final long inAttemptDelayMillis = TRIGGER_RETRY_DELAY_MILLIS * (MAX_TRIGGER_ATTEMPTS - 1);
        return AUTHORIZED_MIGRATION_RESPONSE_FLUSH_DELAY_MILLIS
                + (maxAttemptDurationMillis * MAX_TRIGGER_ATTEMPTS)
                + inAttemptDelayMillis;
    }

    /**
     * Retries the migration trigger up to {@link #MAX_TRIGGER_ATTEMPTS} times with {@link #TRIGGER_RETRY_DELAY_MILLIS}
     * between attempts. Only {@link AuthorizedDeviceMigrationResult#CPC_UNAVAILABLE} is retried.
     */
    private AuthorizedDeviceMigrationResult doTriggerAuthorizedDeviceMigration(final String deviceMigrationGuid) {
        // Starts as CPC_UNAVAILABLE so the loop's result is defined; any other result ends it
        // immediately. Example: three unavailable results then SUCCESS give three 2000 ms sleeps
        // and SUCCESS; four unavailable results give three sleeps and CPC_UNAVAILABLE.
        AuthorizedDeviceMigrationResult result = AuthorizedDeviceMigrationResult.CPC_UNAVAILABLE;
        for (int attempt = 1; attempt <= MAX_TRIGGER_ATTEMPTS; attempt += 1) {
            result = attemptTriggerAuthorizedDeviceMigration(deviceMigrationGuid);
            if (result != AuthorizedDeviceMigrationResult.CPC_UNAVAILABLE) {
                break;
            }
            log.info("MIG:: Retrying authorized device migration trigger (attempt {} of {}); deviceMigrationGuid={}",
                    attempt, MAX_TRIGGER_ATTEMPTS, deviceMigrationGuid);
            // No sleep after the final attempt, so the bound in
            // authorizedDeviceMigrationHandoverWaitMillis counts only three pauses.
            if (attempt < MAX_TRIGGER_ATTEMPTS) {
                threadUtils.sleep(TRIGGER_RETRY_DELAY_MILLIS);
            }
        }
        return result;
    }

    /**
     * One connect and login attempt with the migration GUID; it sends only the login message and
     * leaves config sync and the rest of doWork's processing out. Returns CPC_UNAVAILABLE for a
     * connection failure or a null login response, so the caller retries both.
     */
    private AuthorizedDeviceMigrationResult attemptTriggerAuthorizedDeviceMigration(final String deviceMigrationGuid) {
        final boolean connected = connectCPC();
        if (!connected) {
            log.info("MIG:: Unable to authorize, cannot connect to the authority");
            return AuthorizedDeviceMigrationResult.CPC_UNAVAILABLE;
        }

        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        final ServiceConfig config = DependencyInjectionBridge.getDependency(IServiceConfig.class).getConfig();
        // Counted down only by an AuthorizedEvent on the app event bus; nothing in this method
        // posts one.
        final CountDownLatch authorizedLatch = new CountDownLatch(1);
        final Object authorizedEventListener = new Object() {
            @Subscribe
            @SuppressFBWarnings(value="UMAC_UNCALLABLE_METHOD_OF_ANONYMOUS_CLASS", justification = "Invoked reflectively by Guava's EventBus via @Subscribe, not by direct call.")
            public void onAuthorized(final AuthorizedEvent event) {
                authorizedLatch.countDown();
            }
        };
        // Registered before the login is sent, so an event posted while the login completes is not
        // missed.
        app.getEventBus().register(authorizedEventListener);
        try {
            // The worker has no password, so executeLogin takes its automatic branch; that returns
            // null without sending when no login key is stored, which also maps to CPC_UNAVAILABLE
            // below.
            final CPCLoginResponseMessage msg = executeLogin(model, config, null, false,
                    deviceMigrationGuid,
                    PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue());
            if (msg == null) {
                log.info("MIG:: Unable to authorize, login returned no response");
                return AuthorizedDeviceMigrationResult.CPC_UNAVAILABLE;
            }
            if (!msg.isSuccess()) {
                log.warn("MIG:: Authorized device migration login failed; errors={}", msg.errorSet());
                return AuthorizedDeviceMigrationResult.LOGIN_FAILED;
            }
            // The response must echo the same migration GUID; a different one means the authority
            // did not accept this handover.
            if (!deviceMigrationGuid.equals(msg.getDeviceMigrationGuid())) {
                log.warn("MIG:: Authorized device migration guid mismatch; expected={}, actual={}",
                        deviceMigrationGuid, msg.getDeviceMigrationGuid());
                return AuthorizedDeviceMigrationResult.GUID_MISMATCH;
            }

            log.info("MIG:: AUTHORIZED DEVICE MIGRATION COMPLETE for deviceMigrationGuid={}",
                    deviceMigrationGuid);

            // Wait for the authorized event before starting the migration, but go on if it doesn't arrive in time.
            try {
                // Waits at most the configured services timeout; a timeout is logged and the
                // migration starts anyway.
                final boolean authorized = authorizedLatch.await(
                                ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis(),
                                TimeUnit.MILLISECONDS);
                if (!authorized) {
                    log.warn("MIG:: Timed out waiting for AuthorizedEvent; proceeding with startDeviceMigration anyway for deviceMigrationGuid={}",
                                    deviceMigrationGuid);
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            final DeviceMigrationService deviceMigrationService =
                    DependencyInjectionBridge.getDependency(DeviceMigrationService.class);
            // SUCCESS means the migration was started, not that it has finished.
            deviceMigrationService.startDeviceMigration(deviceMigrationGuid);
            return AuthorizedDeviceMigrationResult.SUCCESS;
        } finally {
            // Always unregistered, whatever the result or exception, so listeners do not build up
            // across retries.
            app.getEventBus().unregister(authorizedEventListener);
        }
    }

    /**
     * Starts a worker immediately; it takes no lock here, and its doWork waits on inProgress like
     * any other attempt.
     */
    static void forceAuthorize(CPCLoginResponseMessage msg) {
        log.info("FORCE AUTH");
        final Authorizer loginWorker = new Authorizer(msg);
        loginWorker.start();
    }

    /**
     * Checks if application should attempt to register automatically, based on the authority config
     * (set up before installation) and current model settings.
     */
    public static boolean isAutoRegister() {
        return isAutoRegister(false);
    }

    /**
     * All five conditions must hold: not authenticated, a username in the model, a password and
     * registration key in the authority config, and no previous authorization time. Example: a
     * lastAuthorizedTime other than 0 alone makes this false.
     */
    private static boolean isAutoRegister(boolean logMissingInfo) {
        final ServiceModel model = app.getModel();
        final ServiceConfig config = app.getConfig();
        final boolean authenticated = model.isAuthenticated();
        final String username = model.getSocial().getMyUser().getUsername();
        final boolean usernameProvided = StringUtils.isNotBlank(username);
        final AuthorityLocation auth = config.servicePeer.authority.getValue();
        final boolean passwordProvided = StringUtils.isNotBlank(auth.getPassword());
        final boolean registrationKeyProvided = StringUtils.isNotBlank(auth.getRegistrationKey());
        final long lastAuthTime = model.getAppState().getLastAuthorizedTime();
        final boolean autoRegister = (!authenticated && usernameProvided && passwordProvided
            && registrationKeyProvided && lastAuthTime == 0);
        // Logs the registration key and password presence, not the password itself.
        if (logMissingInfo && !autoRegister) {
            log.info("  SKIP AutoRegister, not necessary or available " +
                " (authenticated={}, username={}, password={}, registrationKey={}, lastAuthTime={}).",
                authenticated, username, passwordProvided, auth.getRegistrationKey(), lastAuthTime);
        }
        return autoRegister;
    }

    @VisibleForTesting
    public static void resetLastAutoRegister() {
        // Nulling the stopwatch lets the next autoRegister call pass the 30 second gate
        // immediately.
        lastAutoRegister.set(null);
    }

    /**
     * Skips if an attempt began less than 30000 ms ago, or if the conditions in isAutoRegister
     * fail. Example: a call 10 s after the last one is skipped, one at 31 s goes ahead.
     */
    public static void autoRegister() {
        log.info("AUTO REGISTER");
        // First be sure we don't already have an auto register in progress
        final Stopwatch lastAutoRegisterSw = lastAutoRegister.get();
        // 30 seconds in between attempts
        if (lastAutoRegisterSw != null && lastAutoRegisterSw.getElapsed() < 30000) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }
        if (!isAutoRegister(true)) {
            return;
        }

        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        // Remember our last autoRegister time
        lastAutoRegister.compareAndSet(null, new Stopwatch());
        lastAutoRegister.get().reset();

        // Username comes from the model while password and key come from the authority config, the
        // same sources isAutoRegister checked.
        final String username = app.getModel().getSocial().getMyUser().getUsername();
        final String clearTextPassword = auth.getPassword();
        final String regKey = auth.getRegistrationKey();
        log.info("  AutoRegister based on authority config (username={}, password=****, regKey={}).",
            username, regKey);

        // NOT A MANUAL LOGIN
        authorize(username, clearTextPassword, null, true, null, null, regKey, null);
    }

    /*
     * ********************
     * STATIC HELPER METHODS
     * ********************
     */

    /**
     * Please note, we kick off a thread here and it completes asynchronously so the return value
     * of this method only holds an error if one occurs before starting the Authorizer thread.
     */
    private static CPErrors.Error authorize(String username, String clearTextPassword, LoginRequestMessage requestMessage,
                                   boolean register, String firstName, String lastName, String registrationKey,
             CompletableFuture<LoginResponseMessage> resultFuture) {


        // reauthorization uses its own fixed wait time
        long waitTimeMillis;
        // Reauthorize mode uses the fixed two minute wait and everything else uses the configured
        // property; the choice is made here once and kept by the worker.
        if (!app.getModel().isReauthorize()) {
            waitTimeMillis = PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
        } else {
            waitTimeMillis = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN;
        }

        // Only the presence of the password is logged, never its value.
        final Object[] params = { "username=" + username,
                "passwordExists=" + StringUtils.isNotBlank(clearTextPassword),
                "requestMessage=" + requestMessage, "register=" + register,
                "firstName=" + firstName, "lastName=" + lastName,
                "registrationKey=" + registrationKey, "waitTimeMillis=" + waitTimeMillis };

        // The label follows the same split as the worker: register flag first, then a password for
        // a login, otherwise a reauthorize.
        if (register) {
            // REGISTER
            log.info("REGISTER", params);
        } else if (StringUtils.isNotBlank(clearTextPassword)) {
            // LOGIN
            log.info("LOGIN", params);
        } else {
            // REAUTH
            log.info("REAUTH", params);
        }

        // Kept outside the try so the finally can log any early error before it is returned.
        CPErrors.Error error = null;
        try {
            // A missing username deauthorizes with INVALID_MODEL and returns SYSTEM without
            // starting a worker.
            if (StringUtils.isBlank(username)) {
                final DebugException e = new DebugException("Unable to auth user, missing username. Deauthorizing! ", params);
                log.warn(e.getMessage(), e);
                app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            // A blank registration key quietly turns a registration into a login, while a blank
            // password rejects the registration outright.
            if (register) {
                if (StringUtils.isBlank(registrationKey)) {
                    register = false;
                }
                if (StringUtils.isBlank(clearTextPassword)) {
                    // password is required to register
                    final DebugException e = new DebugException("Unable to register, missing password. ", params);
                    log.warn(e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
                // Recomputed after the possible downgrade above, so a registration downgraded to a
                // login can no longer use a deferred password.
                final boolean autoRegister = (requestMessage == null && register && StringUtils
                    .isNotBlank(clearTextPassword)
                    && StringUtils.isNotBlank(username) && StringUtils.isNotBlank(registrationKey));
                // Example: a UI request with the password ${deferred} has requestMessage non-null,
                // so autoRegister is false and SYSTEM is returned.
                if (Objects.equals("${deferred}", clearTextPassword) && !autoRegister) {
                    // a deferred password is only allowed with auto registration
                    final DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                    log.warn(e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
            }

            // kick off the Authorizer thread
            final Authorizer loginWorker = new Authorizer(register, username, clearTextPassword, registrationKey, firstName,
                lastName, requestMessage, app, waitTimeMillis, resultFuture);
            // From here the outcome is reported by finish; returning null only means the worker
            // started.
            loginWorker.start();
        } finally {
            // Logged once on any early error path, since each of those sets error before
            // returning.
            if (error != null) {
                log.info(error.toString());
            }
        }
        return null;
    }

    /**
     * Returns true if successful; false otherwise.
     */
    private boolean connectCPC() {
        // Blocks up to waitTimeMillis and sets cpcPeer to the connected peer or null. On failure
        // the disconnect error is added to uiResponse; a manual attempt that finds the authority
        // newer waits 2000 ms and reports UPGRADING instead if an upgrade has appeared.
        cpcPeer = app.getPeer().connectCPC(true, waitTimeMillis);

        // Logs the resolved authority address, which can involve a DNS lookup.
        logCPCAddress();

        if (cpcPeer == null) {
            // we can't connect to the CPC so figure out why
            CPErrors.Error error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());

            if (error != null) {
                // Only manual attempts wait for an upgrade; automatic ones record the version
                // error straight away.
                if (!autoAuthorize && CPErrors.Login.CPC_VERSION_NEW.equals(error.getId())) {
                    // the authority is newer; give a pending upgrade a moment to show up
                    log.debug("OLD VERSION, delaying 2 seconds...");
                    threadUtils.sleep(2 * 1000);

                    if (app.isUpgrading()) {
                        log.debug("Upgrades found.");
                        uiResponse.addError(CPErrors.Global.UPGRADING);
                        return false;
                    }
                }

                log.debug("Unable to login/register, disconnect error={}", error);
            } else {
                log.debug("Unable to login/register, failed to connect to CPC.");
                // With no specific disconnect error, CPC_UNAVAILABLE carries the authority's full
                // address for the UI.
                error = new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }

            // Reached also when the authority is newer but no upgrade appeared, so the original
            // version error is reported.
            uiResponse.addError(error);
            return false;
        }

        return true;
    }

    /**
     * Resolves the primary location with InetAddress.getByName only for logging; every exception
     * is caught, so a lookup failure never affects the login.
     */
    private void logCPCAddress() {
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            final PeerLocation loc = cpc.getPrimaryLocation();
            if (loc != null) {
                try {
                    final InetAddress inetAddr = InetAddress.getByName(loc.getAddress());
                    log.info("Authority address: {}", inetAddr);
                } catch (final Exception e) {
                    // an unknown host only gets a short warning
                    if (e instanceof UnknownHostException) {
                        log.warn("UnknownHostException getting authority address={}", loc.getAddress());
                    } else {
                        final DebugException d = new DebugException("Problem getting authority address=" + loc.getAddress()
                                        + ", " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        }
    }

    /**
     * Connects first, then takes inProgress, then works through rules, login and response
     * handling; every return after the lock passes through the finally that unlocks and stops.
     * Errors end up in uiResponse, and only the complete success path releases the waiting
     * latches.
     */
    @Override
    protected void doWork() throws Exception {
        log.info("*** START *** with {}", this);

        // try to connect to the CPC
        final boolean connected = connectCPC();
        // A failed connect ends the attempt before the lock is taken, leaving the error already
        // added by connectCPC.
        if (!connected) {
            log.info("Unable to authorize, cannot connect to the authority");
            stop();
            return;
        }

        // Waits up to 30 seconds for another authorization or run() task to release the lock, then
        // fails with SYSTEM.
        final boolean locked = inProgress.tryLock(30, TimeUnit.SECONDS);
        if (!locked) {
            log.info("Another auth is already in progress.");
            uiResponse.addError(CPErrors.Global.SYSTEM);
            stop();
            return;
        }

        // From here on the finally unlocks and stops for every return and for any exception
        // thrown.
        try {
            log.info("Beginning authorization with {}", this);

            // The deferred marker is compared ignoring case here.
            final boolean deferred = StringUtils.isNotBlank(clearTextPassword)
                    && clearTextPassword.equalsIgnoreCase("${deferred}");

            // When reauthorizing with rules already stored, no request is sent and this stays
            // null, so the deferred check and the storing of rules below are skipped.
            AuthorizeRules rules = null;
            // Just re-login if we are just renewing old auth'ed login
            if (!this.autoAuthorize || getAuthRules() == null) {

                // Get authorization rules first
                final CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("Getting auth rules. {}", cpcRequest);
                final BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester =
                    blockingRequesterFactory.create(cpcPeer, cpcRequest, MessageHandlingTelemeter.noOpTelemeter())
                    .setWaitTime(waitTimeMillis);
                final CPCAuthRulesResponseMessage resp = requester.sendAndBlock();

                // Adds the response's errors, or CPC_UNAVAILABLE for no response, before rules are
                // read.
                this.handleResponse(resp);

                // No reply schedules a randomized retry of 15 to 30 minutes through the
                // reauthorize interval.
                if (resp == null) {
                    setReauthorizeInterval("Received unexpected " + requester.getResult()
                        + " error from CPCAuthRulesRequestMessage request.");
                }

                if (resp == null || !uiResponse.isSuccess()) {
                    return;
                }

                rules = resp.getRules();
                log.info(rules.toString());
            }

            // The server can forbid deferred passwords; only automatic registrations with the
            // deferred marker are rejected by this check.
            if (rules != null && !rules.isDeferredAllowed() && autoRegister && deferred) {
                log.error("Cannot auto-register as {}; server has told us that is not allowed.", username);
                uiResponse.addError(CPErrors.Login.AUTO_REGISTER_REQUIRES_REMOTE_DIRECTORY);
                return;
            }

            // Local checks only for manual registrations that are neither automatic nor deferred:
            // the username must be an email address and the password must satisfy the fetched
            // rules.
            if (!this.autoAuthorize) {
                // Verify password on manual auth attempts
                if (register) {
                    if (StringUtils.isBlank(clearTextPassword)) {
                        uiResponse.addError(CPErrors.Global.SYSTEM);
                        return;
                    } else if (!autoRegister && !deferred) {
                        // Username must be a valid email address
                        if (!EmailRule.isValidEmail(username)) {
                            uiResponse.addError(CPErrors.Login.USERNAME_IS_AN_EMAIL);
                            return;
                        }
                        final boolean validPass = CPValidation.isValidPassword(clearTextPassword, rules);
                        if (!validPass) {
                            uiResponse.addError(CPErrors.Login.INVALID_PASSWORD);
                            return;
                        }
                    }
                }
            }

            // these setup the environment so we can try to auth
            final IdentityInfo identity = DependencyInjectionBridge.getDependency(IdentityInfo.class);
            final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
            final IServiceConfig configProvider = DependencyInjectionBridge.getDependency(IServiceConfig.class);
            final ServiceConfig config = DependencyInjectionBridge.getDependency(IServiceConfig.class).getConfig();
            final CliExecutor cli = DependencyInjectionBridge.getDependency(CliExecutor.class);
            // Captured before any deauthorize below changes the identity, so logs can show the old
            // and new GUIDs.
            final long oldGuid = identity.getGuid();

            final SocialNetworkModel network = model.getSocialNetworkModel();

            // Self-service migration guid from the UI request, if any
            String selfServiceMigrationGuid = null;
            // A UI request may carry a migration GUID that the login will offer to the authority.
            if (uiRequest != null) {
                selfServiceMigrationGuid = uiRequest.getSelfServiceMigrationGuid();
            }

            // A forced response is used as-is; otherwise a null login result ends the attempt with
            // whatever errors were already recorded.
            CPCLoginResponseMessage msg = cpcForceLoginResponse;
            if (msg == null) {
                msg = executeLogin(model, config, rules, deferred, selfServiceMigrationGuid, waitTimeMillis);
                if (msg == null) {
                    return;
                }
            }
            // Null for forced authorization, since no login message was built.
            CPCLoginMessage request = lastRequest;

            // The authority acknowledged the self-service migration guid, so this is a proactive migration.
            final Set<Enum<?>> errors = msg.errorSet();
            // Acknowledgment means a successful response echoing exactly the GUID the UI sent.
            if (StringUtils.isNotBlank(selfServiceMigrationGuid) && msg.isSuccess() &&
                    selfServiceMigrationGuid.equals(msg.getDeviceMigrationGuid())) {
                deviceMigrationGuid = selfServiceMigrationGuid;
                proactiveMigration = true;
            }
            // A redirect needs both a new GUID and a migration GUID; the client deauthorizes onto
            // the new GUID, reconnects, discards the first login's UI errors and logs in again
            // with the migration GUID.
            if (errors.contains(CPErrors.Migration.PROACTIVE_MIGRATION_REDIRECT)) {
                final Long newGuid = msg.getNewGuid();
                final String deviceMigrationGuid = msg.getDeviceMigrationGuid();
                if (newGuid == null || deviceMigrationGuid == null) {
                    log.error("MIG:: Redirect missing newGuid or deviceMigrationGuid. newGuid={}, deviceMigrationGuid={}",
                            newGuid, deviceMigrationGuid);
                    return;
                }
                log.info("MIG:: PROACTIVE MIGRATION REDIRECT from {} to {} with deviceMigrationGuid={}",
                        identity.getGuid(), newGuid, deviceMigrationGuid);
                // Deauthorize onto the new guid before logging in again
                app.deauthorizeWithGuid(newGuid, true, null, "Proactive migration redirect");

                // Reconnect to the authority and log in with the device migration guid
                final boolean connectedAgain = connectCPC();
                // A failed reconnect reports CPC_UNAVAILABLE in addition to the error connectCPC
                // added.
                if (!connectedAgain) {
                    log.info("MIG:: Unable to authorize, cannot connect to the authority");
                    uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE);
                    stop();
                    return;
                }
                // clear the errors from the first login
                uiResponse.clearErrors();
                // The second login response replaces msg and its error set, so every check below
                // looks only at the redirected login.
                msg = executeLogin(model, config, rules, deferred, deviceMigrationGuid, waitTimeMillis);
                if (msg == null) {
                    return;
                }
                request = lastRequest;
                errors.clear();
                errors.addAll(msg.errorSet());
                log.info("MIG:: PROACTIVE MIGRATION COMPLETE for deviceMigrationGuid={}", deviceMigrationGuid);
                // Remember we are doing proactive migration
                this.deviceMigrationGuid = deviceMigrationGuid;
                proactiveMigration = true;
            }

            // A successful response must include a license; otherwise IllegalStateException leaves
            // doWork through the finally.
            Preconditions.checkState(!msg.isSuccess() || msg.getLicense() != null);

            // These errors end the attempt with the errors already added by handleResponse; too
            // busy and clients blocked also schedule a randomized retry.
            if (errors.contains(CPErrors.Login.BLOCKED_REGISTRATION)) {
                // the authority blocked registration
                log.warn("Unable to register, cpc blocked registration.");
                return;
            } else if (errors.contains(CPErrors.Login.TOO_BUSY)) {
                setReauthorizeInterval("Server too busy during login.");
                return;
            } else if (errors.contains(CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                final DebugException e = new DebugException("*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user! config.servicePeerConfig.authority.password=${deferred}");
                log.error("*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user!", e);
                return;
            } else if (errors.contains(CPErrors.Login.CLIENTS_BLOCKED)) {
                // the authority blocks auto reauthorization until its DB reloads
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // This local copy shadows the field of the same name and is only filled for automatic
            // registration.
            String regKey = null;
            if (autoRegister) {
                // Keep the auto register key so it can be restored after deauthorizing
                regKey = config.servicePeer.authority.getValue().getRegistrationKey();
            }

            // First check for general re-auth error
            final CPErrors.Reauthorize reauthError = CPErrors.Error.getReauthorizeError(errors);
            if (reauthError != null) {
                if (msg.getNewGuid() != null) {
                    log.info("REASSIGN IDENTITY from {} to {}", oldGuid, msg.getNewGuid());
                    app.deauthorizeWithGuid(msg.getNewGuid(), false, reauthError, "Failed to reauthorize, " + reauthError.toString());
                    if (regKey != null) {
                        config.servicePeer.authority.getValue().setRegistrationKey(regKey);
                    }
                    uiResponse.clearErrors();
                    uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                } else {
                    app.deauthorize(reauthError, "Failed to reauthorize, " + reauthError.toString());
                }
                log.warn("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server."
                    + " DEAUTHORIZED!");
                return;
            }

            // Deauthorizes onto a freshly generated GUID and reports REATTEMPT_LOGIN; for auto
            // registration finish then resets the stopwatch, so autoRegister runs again at once.
            if (errors.contains(CPErrors.Login.DUPLICATE_GUID)) {
                // if duplicate guid, get a new guid and reattempt CPC login
                app.deauthorizeWithNewGuid(true, null, CPErrors.Login.DUPLICATE_GUID.name() + " NEW");
                if (regKey != null) {
                    config.servicePeer.authority.getValue().setRegistrationKey(regKey);
                }
                uiResponse.clearErrors();
                uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid={}, newGuid={}", oldGuid,
                    identity.getGuid());
                // This login isn't complete, nothing else to do
                return;
            } else if (errors.contains(CPErrors.Login.SLAVE_CLUSTER)) {
                // We connected to a Slave cluster. Reattempt connection to CPC master.
                final String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                // Only a reported master address makes this a redirect for the UI; without one
                // processing falls through to the checks below.
                if (StringUtils.isNotBlank(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new CPErrors.Error(CPErrors.Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort",
                        masterPrimaryAddress);
                    log.info("Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress={}",
                        masterPrimaryAddress);
                    // This login isn't complete, nothing else to do
                    return;
                }
            }

            // If the login was successful, validate the social network from the login response
            if (msg.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial(), Optional.empty())) {
                // A successful response whose social network fails validation is treated as a
                // system error.
                uiResponse.addError(CPErrors.Global.SYSTEM);
                return;
            }

            // Any other failed response ends here, with its errors already added to uiResponse.
            if (!msg.isSuccess()) {
                return;
            }

            // Collects whether any config value changed, so persist runs once at the end.
            boolean configChanged = false;

            final Properties cpcProps = msg.getProperties();

            // A new GUID that got past the reauthorize and duplicate checks means this device is
            // replacing another.
            final boolean isReplacingDevice = msg.getNewGuid() != null;

            // Any exception in this block adds SYSTEM if no error is present; manual attempts are
            // also deauthorized and their session marked logged out, while automatic ones keep
            // their state.
            try {
                // Extract key information from login response
                ArchiveDataKeys newKeys = ArchiveDataKeys.fromLoginResponse(msg);
                // The keys from the response are the default; a device replacement may swap them
                // for the stored keys.
                log.info("KEYS:: Received from authority: {}", newKeys);

                // When the authority asks to keep data keys, the currently stored keys replace the
                // ones from the response before deauthorizing onto the new GUID; the in-progress
                // flag is saved at once.
                if (isReplacingDevice) {
                    // Keep the existing data keys when the authority says so
                    if (msg.isKeepDataKeyThroughReassign()) {
                        newKeys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                    }
                    log.info("REPLACE_DEVICE:: Replace device from {} to {}", oldGuid, msg.getNewGuid());
                    app.deauthorizeWithGuid(msg.getNewGuid(), false, null, "REPLACE DEVICE from " + oldGuid + " to " + msg.getNewGuid() + ".");
                    model.getReplaceDeviceModel().setInProgress(true);
                    model.save();
                }

                // mark the authority session as logged in
                final ISession cpcSession = cpcPeer.getSession();
                // The session is marked logged in before config sync, since syncing talks to the
                // authority over it.
                if (cpcSession != null) {
                    log.info("CPC session is LOGGED_IN");
                    cpcSession.setLoggedIn(true);
                }

                // Skipped when replacing a device; for other logins an invalid authorization
                // throws here and is handled by the catch below.
                if (!isReplacingDevice) {
                    syncConfig(msg, this.autoAuthorize); // this throws an error if the auth is an invalid auth
                }

                app.authorizeServiceManager();
                // Manual logins fail on missing settings; automatic ones keep current settings and
                // start another reauthorize, whose worker waits on inProgress until this one
                // releases it.
                if (!isReplacingDevice) {
                    try {
                        app.getSettingsManager().retrieveSettingsFromAuthority();

                    } catch (final SettingsNotAvailableException e) {
                        if (!autoAuthorize) {
                            throw e; // manual login, so re-throw
                        } else {
                            log.warn("Unable to retrieve settings from authority. Using current settings.");
                            reauthorize(); // try again with a reauthorize
                        }
                    }
                }

                // The Social Network needs to be updated before we start Alerting the UI.
                final CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
                // The authority GUID is compared before and after the update; a change clears
                // cpcStillConnected.
                if (socialMsg != null) {
                    final long oldCpcGuid = network.getCPC().getGuid();
                    app.updateSocialNetwork(msg.getUserId(), socialMsg.getSocialNetworkDate(),
                        socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages(),
                            socialMsg.getBackupSetIdPlanUids(), socialMsg.getPlanUidDestinationIds(), socialMsg.isReset(), false);
                    final long newCpcGuid = network.getCPC().getGuid();
                    if (oldCpcGuid != newCpcGuid) {
                        // we were moved to a different authority
                        cpcStillConnected = false;
                        log.info("AUTH: Authority GUID changed. oldCpcGuid={}, newCpcGuid={}", oldCpcGuid, newCpcGuid);
                    }
                }

                final String myPublicAddress = msg.getClientPublicAddress();
                // A reported public address is stored on this computer and triggers an idle check
                // of the backup controller.
                if (myPublicAddress != null) {
                    network.getMyComputer().setPublicAddress(myPublicAddress);
                    app.getBackupController().idleCheck();
                }

                // Update the reauthorize interval
                final AppState appState = model.getAppState();
                // The server's interval replaces any random retry interval set earlier in this
                // attempt.
                final long reauthorizeInterval = msg.getReauthorizeInterval();
                log.info(" AppState.reauthorizeInterval={}", reauthorizeInterval);
                appState.setReauthorizeInterval(reauthorizeInterval);

                model.save();

                // A website host from the authority updates the central config and marks it for
                // persisting.
                final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
                if (websiteHost != null) {
                    config.servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                    configChanged = true;
                }

                final boolean enforceCompliance = msg.isEnforceCompliance();
                app.getRuntime().run(new ComplianceUpdateApiCmd(enforceCompliance));

                // Rules are stored only when they were fetched in this attempt.
                if (rules != null) {
                    final AuthorizedService authorizedService = DependencyInjectionBridge.getDependency(AuthorizedService.class);
                    authorizedService.setAuthRules(rules);
                }

                // Counts as manual for UI requests and for automatic registration;
                // lastPasswordHashV1 is null for automatic logins.
                final boolean manual = uiRequest != null || this.autoRegister;
                app.authorize(request, msg, newKeys, lastPasswordHashV1, manual, this.autoAuthorize, deferred);
                if (isReplacingDevice) {
                    // log the app database right after replacing a device
                    cli.runAll("dump app");
                }
            } catch (final Exception e) {
                // Adds SYSTEM only if no error is present, so an earlier error stays the one
                // reported.
                log.warn(e);
                if (uiResponse.isSuccess()) {
                    uiResponse.addError(CPErrors.Global.SYSTEM);
                }
                if (!this.autoAuthorize) {
                    // Manual login attempt exception, automatically deauthorize
                    app.deauthorizeWithGuid(identity.getGuid(), true, null, "Unexpected error during manual auth.");
                    final ISession s = cpcPeer.getSession();
                    if (s != null) {
                        s.setLoggedIn(false);
                    }
                }
                return;
            }

            // Runs after authorization, so the key command reads the keys stored by it.
            handleSecureDataKeyUpdateRequired(request, msg);

            // Peer readiness and the migration file request are skipped when the login moved this
            // client to a different authority.
            if (cpcStillConnected) {
                final PeerConnectInfo authorityInfo = model.getPeerNetwork().getAuthority();
                app.getEventBus().post(new PeerReadyEvent(cpcPeer, authorityInfo));
                if (config.migrationConfig.migrationEnabled.getValue()) {
                    requestMigrationConfigFiles();
                }
            }

            // Clear the CPC Address fallback list now that we've successfully connected to the Authority.
            try {
                // Clearing the fallback list is best effort; a failure is only logged and does not
                // fail the login.
                app.getRuntime().run(new ClearAuthorityFallbackAddressesCmd(msg.getCloudType()));
            } catch (final Exception e) {
                log.warnWithDebugStack(
                        "An error occurred when attempting to clear the authority address fallback list. "
                                + "Up the log level to debug to see more detailed info.", e);
            }

            boolean alertsChanged = false;
            final AlertModel alerts = model.getAlerts();
            // The welcome alert applies only to manual logins; the WELCOME flag in the help config
            // keeps it from being added again once recorded.
            if (!this.autoAuthorize) {
                if (msg.isShowWelcomeAlert()) {
                    if (!config.helpNovice.is(HelpNovice.WELCOME)) {
                        alertsChanged = alerts.addReplace(new HelpWelcomeAlert());
                        config.helpNovice.add(HelpNovice.WELCOME);
                        configChanged = true;
                    }
                } else {
                    alertsChanged = alerts.remove(HelpWelcomeAlert.GUID);
                }
            }
            // A reassign offer also marks device replacement as available.
            if (msg.isShowReassignIdentityAlert()) {
                log.info("Add {}", ReassignIdentityAlert.class.getSimpleName());
                alertsChanged |= alerts.addReplace(new ReassignIdentityAlert());
                model.getReplaceDeviceModel().setAvailable(true);
            }
            // Added or removed on every login, so it follows the latest response.
            if (msg.isShowDuplicateIdentityAlert()) {
                alertsChanged |= alerts.addReplace(new DuplicateIdentityAlert());
            } else {
                alertsChanged |= alerts.remove(DuplicateIdentityAlert.GUID);
            }

            // A finished replacement swaps the reassign alert for the done alert and clears
            // availability.
            if (isReplacingDevice) {
                alertsChanged |= model.getAlerts().remove(ReassignIdentityAlert.GUID);
                alertsChanged |= model.getAlerts().addReplace(new ReassignIdentityDoneAlert());
                model.getReplaceDeviceModel().setAvailable(false);
                log.info("REPLACE_DEVICE:: Replace device finished.");
            }
            // Saved and notified once for all alert changes above.
            if (alertsChanged) {
                model.save();
                model.getAlerts().notifyObservers();
                model.getReplaceDeviceModel().notifyObservers();
            }
            if (configChanged) {
                configProvider.persist();
            }

            app.getBackupController().wakeupConnector(true);

            // Send the UI the config if we are still connected
            if (cpcStillConnected) {
                DependencyInjectionBridge.getDependency(UIController.class).sendConfigResponse(null);
            }

            // Counts down each registered latch in order, reached only at the end of a successful
            // authorization.
            while (!latches.isEmpty()) {
                final CountDownLatch latch = latches.removeFirst();
                latch.countDown();
            }
        } finally {
            // Unlock comes before stop, so a waiting authorization can proceed.
            inProgress.unlock();
            stop();
        }
    }

    /**
     * Builds a manual or automatic login message, stores it in lastRequest and sends it, blocking
     * up to waitTimeMillis. Returns null when an automatic login has no login key or when no
     * response arrives; only the latter adds an error and sets a retry interval.
     */
    private CPCLoginResponseMessage executeLogin(
            final IServiceModel serviceModel,
            final ServiceConfig serviceConfig,
            final AuthorizeRules authorizeRules,
            final boolean isDeferred,
            final String deviceMigrationGuid,
            final long waitTimeMillis) {
        final IdentityInfo identity = DependencyInjectionBridge.getDependency(IdentityInfo.class);
        final IArchiveKey loginKey = DependencyInjectionBridge.getDependency(KeyStorage.class).getLoginKey();
        final PeerService peerService = DependencyInjectionBridge.getDependency(PeerService.class);

        final long currentGuid = identity.getGuid();
        final Computer computer = serviceModel.getSocialNetworkModel().getComputer(currentGuid);
        // The current GUID must have a computer entry in the social network, otherwise this throws
        // NullPointerException.
        Objects.requireNonNull(computer);

        final int port = peerService.getPeerLayer().getPortForLoginMessage();
        final String address = peerService.getLocalAddress();
        final OrgType orgType = serviceConfig.orgType.get();
        final Long ourConfigDate = serviceConfig.configDateMs.getValue();
        final long ourSocialNetworkDate = serviceModel.getSocialNetworkModel().getSocialNetworkDate();

        final boolean fipsMode = DependencyInjectionBridge.getDependency(CryptoConfigurator.class).isFips();

        final CPCLoginMessage request;
        // Reset on every call so one worker making several attempts never passes an older hash on.
        lastPasswordHashV1 = null;

        // Manual logins send a freshly made V1 data key, encrypted with the password, together
        // with the password hash.
        if (!autoAuthorize) {
            // Manual auth: register or manual login.
            // New data keys are created as V1 keys here.
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
            final IArchiveKey dataKey = keyFactory.createWithoutMetadata();
            // A deferred password is unknown locally, so a generated password encrypts the new
            // data key instead.
            final String dataKeyPassword = isDeferred ? PasswordUtil.generatePassword() : clearTextPassword;
            final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, dataKeyPassword);
            final IEncryptedArchiveKey secureDataKey = encryptor.encrypt(dataKey);
            final SecurityKeyType securityKeyType = SecurityKeyType.fromKeys(dataKey, secureDataKey);

            // Hashed with the rules' salt when present; the deferred marker is sent as-is for
            // automatic registration.
            final String passwordHashV1 = getAuthorizePassword(clearTextPassword, authorizeRules, isDeferred);
            lastPasswordHashV1 = passwordHashV1;
            final IDigestValue checksum = dataKey.getHash();

            String ssoAuthToken = null;
            if (uiRequest != null) {
                ssoAuthToken = uiRequest.getSsoAuthToken();
            }

            log.info("KEYS:: Sending to authority for login/register: {}",
                    new ArchiveDataKeys(securityKeyType, dataKey, secureDataKey, null));

            final CPCLoginMessage.Builder loginMsgBuilder = getLoginMsgBuilder(passwordHashV1, currentGuid,
                computer);

            loginMsgBuilder.address(address);
            loginMsgBuilder.port(port);
            loginMsgBuilder.orgType(orgType);
            loginMsgBuilder.computerType(ComputerType.COMPUTER);
            loginMsgBuilder.dataKey(dataKey);
            loginMsgBuilder.secureDataKey(secureDataKey);
            loginMsgBuilder.securityKeyType(securityKeyType);
            loginMsgBuilder.dataKeyChecksum(checksum);
            loginMsgBuilder.productVersion(CPVersion.getProductVersion());
            loginMsgBuilder.configDate(ourConfigDate);
            loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
            loginMsgBuilder.ssoAuthToken(ssoAuthToken);
            loginMsgBuilder.loginKey(loginKey);
            // Each call advances the persistent counter, so every login message carries a new
            // value.
            loginMsgBuilder.duplicateGuidDetectionCounter(getNextValueOfDuplicateGuidCounter());
            loginMsgBuilder.guidGenerated(identity.isGenerated());
            loginMsgBuilder.securityMode(fipsMode ? CoreStructure.SecurityMode.FIPS : CoreStructure.SecurityMode.NOT_SPECIFIED);

            // Manual logins always declare proactive migration support; the GUID is added only
            // when given.
            if (deviceMigrationGuid != null) {
                loginMsgBuilder.deviceMigrationGuid(deviceMigrationGuid);
            }
            loginMsgBuilder.supportsProactiveMigration(true);

            request = loginMsgBuilder.build();
        } else {
            // Automatic logins need a stored, non-empty login key; without one nothing is sent and
            // null is returned.
            if (loginKey == null || loginKey.getLength() == 0) {
                return null;
            }

            final Long authDate = identity.getAuthDate();
            final CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.AUTO);
            // Only an authorized client reports its current data key checksum and key type,
            // letting the authority compare them.
            if (serviceModel.isAuthorized()) {
                final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                final IArchiveKey dataKey = keys.getDataKey();
                final IDigestValue checksum = dataKey != null ? dataKey.getHash() : null;
                final SecurityKeyType securityKeyType = keys.getSecurityKeyType();
                loginMsgBuilder.dataKeyChecksum(checksum);
                loginMsgBuilder.securityKeyType(securityKeyType);
                log.info("KEYS:: Sending to authority for reauthorize: securityKeyType={}, dataKeyChecksum={}",
                        securityKeyType, checksum);
            }

            loginMsgBuilder.username(username);
            loginMsgBuilder.loginKey(loginKey);
            loginMsgBuilder.guid(currentGuid);
            loginMsgBuilder.appCode("CPS");
            loginMsgBuilder.computerName(computer.getName());
            loginMsgBuilder.computerSerialNumber(computer.getSerialNumber());
            loginMsgBuilder.address(address);
            loginMsgBuilder.port(port);
            loginMsgBuilder.orgType(orgType);
            loginMsgBuilder.computerType(ComputerType.COMPUTER);
            loginMsgBuilder.authDate(authDate);
            loginMsgBuilder.productVersion(CPVersion.getProductVersion());
            loginMsgBuilder.configDate(ourConfigDate);
            loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
            loginMsgBuilder.duplicateGuidDetectionCounter(getNextValueOfDuplicateGuidCounter());
            loginMsgBuilder.guidGenerated(identity.isGenerated());
            loginMsgBuilder.securityMode(fipsMode ? CoreStructure.SecurityMode.FIPS : CoreStructure.SecurityMode.NOT_SPECIFIED);
            // Automatic logins declare proactive migration support only when a migration GUID is
            // sent.
            if (deviceMigrationGuid != null) {
                // this is reauth here
                loginMsgBuilder.deviceMigrationGuid(deviceMigrationGuid);
                loginMsgBuilder.supportsProactiveMigration(true);
            }
            request = loginMsgBuilder.build();
        }
        // transport key
        final TransportKeyRepository transportKeyRepository = DependencyInjectionBridge.getDependency(TransportKeyRepository.class);
        // Both kinds of message carry the public half of the stored transport key pair.
        request.setTransportPublicKey(new X509PublicKey(transportKeyRepository.get().getPublic()));

        // Adds operating system properties gathered from the JVM.
        request.setProperties(this.getOsInformationProperties());
        log.info(request.toString());
        // Stored before sending, so doWork can pair it with the response even when none arrives.
        lastRequest = request;

        final BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = blockingRequesterFactory.create(cpcPeer,
                    request, MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(waitTimeMillis);
        final CPCLoginResponseMessage loginResponse = requester.sendAndBlock();
        // Records the response's errors, or CPC_UNAVAILABLE for no response, in uiResponse.
        this.handleResponse(loginResponse);
        if (loginResponse == null) {
            setReauthorizeInterval("Received " + requester.getResult() + " result from CPCLoginMessage request.");
        } else {
            log.info(loginResponse.toString());
        }
        return loginResponse;
    }

    /**
     * Fills the fields that only a manual login carries: password hash, register flag, names and
     * registration key, plus the identity and computer fields.
     */
    private CPCLoginMessage.@NonNull Builder getLoginMsgBuilder(String passwordHashV1, long currentGuid,
        Computer computer) {
        CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL);
        loginMsgBuilder.username(username);
        loginMsgBuilder.password(passwordHashV1);
        loginMsgBuilder.guid(currentGuid);
        loginMsgBuilder.appCode("CPS");
        loginMsgBuilder.register(register);

        loginMsgBuilder.firstName(firstName);
        loginMsgBuilder.lastName(lastName);
        loginMsgBuilder.registrationKey(regKey);
        loginMsgBuilder.computerName(computer.getName());
        loginMsgBuilder.computerSerialNumber(computer.getSerialNumber());
        return loginMsgBuilder;
    }

    /**
     * Stored rules count only while the model is authorized; otherwise doWork fetches them again.
     */
    private AuthorizeRules getAuthRules() {
        if (!DependencyInjectionBridge.getDependency(IServiceModel.class).isAuthorized()) {
            return null;
        }
        return DependencyInjectionBridge.getDependency(AuthorizedService.class).getAuthRules();
    }

    private Properties getOsInformationProperties() {
        final OsInformationProvider provider = new OsInformationProvider(new JvmProperty());
        return provider.get().getProperties();
    }

    /**
     * Throws DebugRuntimeException if the client runtime is not available yet.
     */
    private long getNextValueOfDuplicateGuidCounter() {
        final IClientRuntime runtime = app.getClientRuntime().orElseThrow(
            () -> new DebugRuntimeException("Runtime not yet available"));
        return runtime.run(new DuplicateGuidCounterIncrementAndGetCmd());
    }

    /**
     * Merge the configs as necessary given the CPC
     *
     * @throws Exception
     *             on error contacting the CPC
     */
    private void syncConfig(CPCLoginResponseMessage msg, boolean requireAuthorized) throws Exception {
        if (!uiResponse.isSuccess()) {
            for (final CPErrors.Error error : uiResponse.getErrors()) {
                log.warn("syncConfig: uiResponse error: {}", error);
            }
        }

        // Errors are logged first, so a failed precondition leaves a trace of what was already
        // wrong.
        Preconditions.checkState(uiResponse.isSuccess());

        final Long ourConfigDate = app.getConfig().configDateMs.getValue();
        final Long cpcConfigDate = msg.getConfigDate();
        final Stopwatch sw = new Stopwatch();
        log.info("Begin resolving config - ourConfigDate={}, cpcConfigDate={}", ourConfigDate, cpcConfigDate);
        if (cpcConfigDate == null) {
            syncConfigLog("Config: No CPC config; store ours at CPC", ourConfigDate, null);
            final String defaultConfigXml = msg.getConfigXml();
            // A brand-new client with a default config from the authority applies it first;
            // current system excludes are captured beforehand and added back afterwards.
            if (ourConfigDate == null && defaultConfigXml != null) {
                final IPatternList currentSystemExcludes = app.getConfig().serviceBackup.backup.systemExcludes
                    .getValue();
                final Future<?> configUpdaterFuture = app.getConfigUpdater().applyDefaultConfigFromAuthority(defaultConfigXml);
                configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);
                log.trace("Config: Finished saving config");
                log.info("Adding app directories to system excludes: {}", currentSystemExcludes.getPatterns());
                app.getConfig().serviceBackup.backup.systemExcludes.addPatterns(currentSystemExcludes);
            }
            // If the authority could not store our config, the authorization fails, since neither
            // side holds a synced copy.
            syncConfigSend(requireAuthorized);
            log.trace("Config: Finished sending config to CPC");
            if (!uiResponse.isSuccess()) {
                log.error("Unable to sync config, authority has no sync'ed config.");
                throw new Exception("Error sending config to authority, we must fail auth.");
            }
        } else if (ourConfigDate == null) {
            syncConfigLog("Config: New local config and CPC config exists; apply CPC config", null, cpcConfigDate);
            // Applying the authority config to a new local one requires its XML; without it the
            // authorization fails.
            if (msg.getConfigXml() == null) {
                throw new Exception("Required config xml from server is MISSING! cpcConfigDate=" + cpcConfigDate
                    + ", autoAuthorize=" + this.autoAuthorize);
            }
            // An in-progress device replacement applies the config as an adoption.
            final boolean adopting = app.getModel().getReplaceDeviceModel().isInProgress();
            final Future<?> configUpdaterFuture = app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(),
                cpcConfigDate, adopting, "AUTH_APPLY_EXISTING_CPC_CONFIG");
            configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);
            // Adoption with no replacement screen state resets the replacement model once applied.
            final boolean isServerAdoption = adopting && null == app.getModel().getReplaceDeviceModel().getScreenState();
            if (isServerAdoption) {
                // CPServer simple adoption
                app.getModel().getReplaceDeviceModel().reset();
            }
        } else {
            // Example: authority 500 and ours 800 give a negative compare, so ours is sent to the
            // authority.
            final int compareTo = cpcConfigDate.compareTo(ourConfigDate);
            if (compareTo < 0) {
                // CPC config is OLDER
                syncConfigLog("Config: CPC config is OLDER; store at CPC", ourConfigDate, cpcConfigDate);
                syncConfigSend(requireAuthorized);
            } else if (compareTo > 0) {
                syncConfigLog("Config: CPC config is NEWER; apply CPC config", ourConfigDate, cpcConfigDate);
                final Future<?> configUpdaterFuture = app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(),
                    cpcConfigDate, "AUTH_APPLY_NEWER_CPC_CONFIG");
                configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);
            } else {
                // configs are same version
                log.info("Configs match.");
            }
        }

        // we need to persist the version here
        final ServicePeerConfig servicePeer = app.getConfig().servicePeer;
        // Version and build are recorded only if no version was stored before.
        if (servicePeer.lastKnownVersion.getValue() == null) {
            // no version recorded yet, so record the current one
            log.info("lastKnownVersion not set, setting lastKnownVersion to current version {}", CPVersion.asString());
            servicePeer.lastKnownVersion.setValue(CPVersion.getVersion());
            servicePeer.lastKnownBuildNumber.setValue(CPVersion.getBuildNumberAsLong());
        }
        log.info("Done resolving config after {}", sw);
        // Validates the social network against the updated config; a failure throws and fails the
        // authorization.
        if (uiResponse.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial(), Optional.of(app.getConfig()))) {
            throw new Exception("Invalid social network after sync'ing config during authorization.");
        }
    }

    /**
     * If the server requires a secure data key update and no data key is stored, the key sent with
     * the login request is saved as PrivatePassword with the server's secure keys. The model flag
     * is saved and a license sent only when an update is required or the flag changed. Example:
     * stored true and incoming false give a change, so false is saved and a license is sent.
     */
    private void handleSecureDataKeyUpdateRequired(final CPCLoginMessage loginRequest,
                                                   final CPCLoginResponseMessage loginResponse) {
        final boolean secureDataKeyUpdateRequired = loginResponse.getSecureDataKeyUpdateRequired();
        final boolean valueChanged = app.getModel().isSecureDataKeyUpdateRequired() != secureDataKeyUpdateRequired;
        log.debug("Incoming value from server, secureDataKeyUpdateRequired={}, valueChanged={}",
                secureDataKeyUpdateRequired, valueChanged);

        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
        if (secureDataKeyUpdateRequired && keys.getDataKey() == null) {
            // use the data key sent with the login request
            final IArchiveKey previousDataKey = loginRequest.getDataKey();
            app.getRuntime().run(new ArchiveDataKeysUpdateApiCmd(SecurityKeyType.PrivatePassword,
                previousDataKey, loginResponse.getSecureDataKey(), loginResponse.getSecureDataKeyQA()));
        }

        if (secureDataKeyUpdateRequired || valueChanged) {
            app.getModel().setSecureDataKeyUpdateRequired(secureDataKeyUpdateRequired);
            app.getModel().save();

            // Send the UI an updated license
            DependencyInjectionBridge.getDependency(UIController.class).sendComputerLicense(false);
        }
    }

    private static void syncConfigLog(String message, Long ourConfigDate, Long cpcConfigDate) {
        log.info("{} - ourConfigDate={}, cpcConfigDate={}", message, ourConfigDate, cpcConfigDate);
    }

    /**
     * setup the timer to retry after a random time between the REAUTH_RETRY_INTERVAL and the REAUTH_RETRY_INTERVAL plus
     * REAUTH_RETRY_MAX_RANDOM_INTERVAL_ADDITION
     */
    private void setReauthorizeInterval(String msg) {
        long reauthInterval = generateRandomReauthInterval();
        app.getModel().getAppState().setReauthorizeInterval(reauthInterval);
        log.warn(" {}; Reauthorization interval set to {}.",
            msg, Formatter.getDurationString(reauthInterval));
    }

    /**
     * Example: the result lies between 900000 ms and 900000 plus the random addition, which is
     * capped by 900000, so between 15 and 30 minutes; the int cast holds since 900000 fits in an
     * int.
     */
    long generateRandomReauthInterval(){
        return REAUTH_RETRY_INTERVAL + SecureRandomUtil.nextInt((int) REAUTH_RETRY_MAX_RANDOM_INTERVAL_ADDITION);
    }

    @Override
    protected boolean handleException(Throwable e) {
        // Any exception from doWork is logged and reported as a SYSTEM error in uiResponse.
        log.warn(e.getMessage(), e);
        uiResponse.addError(CPErrors.Global.SYSTEM);
        return false;
    }

    /**
     * Completes the waiting future, refreshes the UI after failed automatic attempts, answers or
     * defers the UI request, and then always logs the result, retries auto registration, posts the
     * test event and starts a confirmed proactive migration.
     */
    @Override
    protected void finish() {
        try {
            if (this.resultFuture != null) {
                // Completed before any UI messaging, so a caller blocked in authorizeAndWait wakes
                // with this response.
                this.resultFuture.complete(this.uiResponse);
            }
            final UIController uiController = DependencyInjectionBridge.getDependency(UIController.class);
            for (final CPErrors.Error e : uiResponse.getErrors()) {
                log.info("Error = {}", e);
            }
            // After failed automatic attempts the UI is sent the license and config again.
            if (this.autoAuthorize && !uiResponse.isSuccess()) {
                uiController.sendComputerLicense(false);
                uiController.sendConfigResponse(null);
            }
            if (uiRequest != null) {
                final IServiceConfig configProvider = DependencyInjectionBridge
                    .getDependency(IServiceConfig.class);
                if (uiResponse.isSuccess()) {
                    log.trace("LoginRequest: SUCCESS");
                    final ServiceUIConfig config = configProvider.getConfig().serviceUI;
                    // With auto login enabled, the offline password hash is stored in config, or
                    // an empty string when the repository has none.
                    if (config.autoLogin.getValue()) {
                        log.trace("LoginRequest: Store password hash in config.");
                        final OfflinePasswordHashRepository offlinePasswordHashRepository = DependencyInjectionBridge
                            .getDependency(OfflinePasswordHashRepository.class);
                        config.autoLoginPasswordHash.setValue(offlinePasswordHashRepository
                            .get()
                            .orElse(StringUtils.EMPTY));
                        configProvider.persist();
                    }
                }
                // After an authority change an HTTP UI gets the login response only once the reauthorize is done.
                boolean isHttpMessage = uiRequest.getSession() instanceof HttpSession;
                // A non-HTTP UI always gets the response now; an HTTP UI gets it later when the
                // authority changed during login.
                if (this.cpcStillConnected || !isHttpMessage) {
                    uiController.sendMessage(uiRequest, uiResponse);
                    log.info("Send login response to the UI. {}", uiResponse);
                    UIController.logUserActionResponse(uiResponse);
                } else {
                    waitForReauthorizeToSendLoginResponse.set(true);
                    log.info("WAIT for reauthorize to send login response.");
                }
            } else {
                // A later attempt without a UI request broadcasts its own response to the UI
                // waiting from the deferred login.
                if (waitForReauthorizeToSendLoginResponse.get()) {
                    log.info("DONE waiting for reauthorize to send login response.");
                    uiController.sendBroadcast(uiResponse);
                    waitForReauthorizeToSendLoginResponse.set(false);
                    log.info("Send login response to the UI. {}", uiResponse);
                    UIController.logUserActionResponse(uiResponse);
                }
            }

        } finally {

            final String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("*** END *** {} after {}", result, Formatter.getDurationString(sw.getElapsed()));
            // REATTEMPT_LOGIN nulls the stopwatch, so autoRegister runs again at once; otherwise
            // the stopwatch set by autoRegister keeps its 30 second gate.
            if (this.autoRegister) {
                if (uiResponse.isError(CPErrors.Login.REATTEMPT_LOGIN)) {
                    Authorizer.resetLastAutoRegister();
                }
                if (Authorizer.lastAutoRegister.get() == null) {
                    autoRegister(); // keep trying
                }
            }
            testBus.post(new AuthorizationCompletedEvent(uiResponse.getErrors()));
            // The migration is only started after a successful authorization, using the GUID
            // acknowledged during login.
            if (uiResponse.isSuccess() && proactiveMigration) {
                // Start the data migration now that authorization is confirmed, using the guid captured during login.
                final DeviceMigrationService deviceMigrationService =
                        DependencyInjectionBridge.getDependency(DeviceMigrationService.class);
                deviceMigrationService.startDeviceMigration(deviceMigrationGuid);
            }
        }
    }

    /**
     * Send our config to the CPC and handle the response.
     */
    private void syncConfigSend(boolean requireAuthorized) {
        log.info("Sending client config to server.");
        final ConfigUpdater.Result sendResult = app.getConfigUpdater().sendAndBlock(waitTimeMillis, requireAuthorized);
        if (!sendResult.isSuccess()) {
            for (final Enum<?> e : sendResult.getErrors()) {
                log.info("Error encountered when updating config: error={}", e);
                uiResponse.addError(e);
            }
            if (sendResult.isTimeout()) {
                setReauthorizeInterval("Store config timed out.");
            }
        }
    }

    /**
     * Checks the given response and if not successful then add the given reasons to the response errors.
     */
    private void handleResponse(CPCResponseMessage msg) {
        // during an upgrade, manual logins report UPGRADING
        if (app.isUpgrading() && !this.autoAuthorize) {
            uiResponse.addError(CPErrors.Global.UPGRADING);
        } else if (msg != null) {
            if (!msg.isSuccess()) {
                for (final Enum<?> e : msg.errorSet()) {
                    uiResponse.addError(e);
                }
            }
        } else {
            uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * For non-deferred logins rules must be non-null; manual attempts always fetch them first.
     * Example: with salt s the result is the hash of the password with s, otherwise the unsalted
     * hash.
     */
    private String getAuthorizePassword(String clearTextPassword, AuthorizeRules rules, boolean isDeferredPass) {

        if (autoRegister && isDeferredPass) {
            return "${deferred}"; // must be of this specific form for a deferred password
        } else if (rules.getSalt() != null) {
            return StringHasher.C42.hash(clearTextPassword, rules.getSalt());
        } else {
            return StringHasher.C42.hash(clearTextPassword);
        }
    }

    /**
     * Requests USMT migration config files from the authority when running on Windows.
     */
    private void requestMigrationConfigFiles() {
        log.debug("Requesting migration config files from authority");
        final MigrationToolType toolType = MigrationToolType
                .valueOf(app.getConfig().migrationConfig.migrationToolType.getValue());
        if (toolType == MigrationToolType.USMT && SystemProperties.isOs(Os.Windows)) {
            final SystemMigrationMessages.UsmtFilesRequestMessage.Builder builder = SystemMigrationMessages.UsmtFilesRequestMessage.newBuilder();
            final Long lastRequestMs = app.getModel().getMigrationLatestStoredFileTimestamp();
            // Sends the latest stored file timestamp when known, so the authority can tell which
            // files are already held.
            if (lastRequestMs != null) {
                builder.setLatestStoredFileTimestamp(lastRequestMs);
            }
            try {
                final RemotePeer cpcRemotePeer = app.getPeer().getCPC();
                final ISession session = cpcRemotePeer == null ? null : cpcRemotePeer.getSession();
                if (session != null) {
                    // Fire-and-forget over the current session; without one the request is only
                    // logged.
                    session.sendMessage(ProtoFactory.wrapMessage(builder.build()));
                } else {
                    log.info("Unable to request USMT config files from authority; cpcRemotePeer={}", cpcRemotePeer);
                }
            } catch (final MessageException e) {
                log.warn("Failed to request USMT config files from authority", e);
            }
        }
    }

    /**
     * Runs the task under inProgress on the CompletableFuture default async executor, wrapping
     * interruption and timeouts in unchecked exceptions.
     */
    public static CompletableFuture<Void> runAsync(final Runnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                run(runnable);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (final TimeoutException e) {
                throw new UncheckedTimeoutException(e);
            }
        });
    }

    /**
     * Holds inProgress around the task so it never overlaps an authorization; waits 60 seconds
     * before throwing TimeoutException, and succeeds immediately on a thread already holding the
     * lock.
     */
    public static void run(final Runnable runnable) throws InterruptedException, TimeoutException {

        final boolean locked = inProgress.tryLock(60, TimeUnit.SECONDS);
        if (!locked) {
            throw new TimeoutException("Timed out waiting 60s for Authorizer.");
        }

        try {
            runnable.run();
        } finally {
            inProgress.unlock();
        }
    }

    /**
     * Shows the mode and non-secret fields; a password appears only as its presence.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[ ");
        if (this.register) {
            builder.append("REGISTER");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(StringUtils.isNotBlank(clearTextPassword));
            builder.append(", regKey=").append(regKey);
            builder.append(", autoRegister=").append(autoRegister);
            builder.append(", firstName=").append(firstName);
            builder.append(", lastName=").append(lastName);
        } else if (!autoAuthorize) {
            builder.append("LOGIN");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(StringUtils.isNotBlank(clearTextPassword));
        } else {
            builder.append("REAUTH");
            builder.append(", username=").append(username);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Carries the error ids of one attempt; equality is order-sensitive because it compares lists.
     */
    static class AuthorizationCompletedEvent implements TestBusEvent {
        private final List<Enum<?>> errorEnums;

        AuthorizationCompletedEvent(final List<CPErrors.Error> errors) {
            // Keeps only each error's id, so events compare by error kind and ignore details.
            errorEnums = errors.stream()
                .map(CPErrors.Error::getId)
                .collect(Collectors.toList());
        }

        /**
         * Lets expected events be built directly from error ids for comparison.
         */
        public AuthorizationCompletedEvent(final Enum<?>... errorEnums) {
            this.errorEnums = Arrays.asList(errorEnums);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Derived from the same list that equals compares, so equal events share a hash code.
            result = prime * result + ((errorEnums == null) ? 0 : errorEnums.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AuthorizationCompletedEvent other = (AuthorizationCompletedEvent) obj;
            if (errorEnums == null) {
                return other.errorEnums == null;
            } else {
                return errorEnums.equals(other.errorEnums);
            }
        }

    }

}
