/*
 * Runs the agent as three stacked Guice injectors: the platform tier built in start, a universal
 * child tier with the HTTPS UI, and an authorized child tier that exists only while the device is
 * logged in. Each new tier's injector becomes the one DependencyInjectionBridge hands out, and
 * stopping the authorized tier hands back the universal one. A repeating task on the scheduled
 * executor logs in again or registers. authorize and the deauthorize methods apply the authority's
 * answers to the model, keys, licence and backup. The executors, UI controller and runtime are
 * made with the object and handed to the tiers through getters.
 */
package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.backup.BackupManager;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.config.ServiceConfigService.ServiceConfigSaveEvent;
import com.renrilin.service.crypto.CryptoConfiguratorImpl;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.IDefaultMessenger;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.PlanNetworkManager;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.AgentPaths;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.service.event.AuthorizedEvent;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.service.AuthorizedModule;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysUpdateApiCmd;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.lorbetec.service.model.KeyStorage;
import java.util.Map;

import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.RestResponse;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.ui.http.JettyImpl;
import com.renrilin.service.ui.http.JettyServer;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.settings.SettingsNotAvailableException;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.lorbetec.service.settings.SettingValue;
import java.util.Collection;
import java.util.Optional;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;

import org.apache.logging.log4j.core.config.Configurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The agent app: it builds the service tiers, starts them, and is what the rest of the agent reaches as "app".
 * The platform tier comes first: the UDB opens, the startup jobs run in order, then the other platform services
 * start. Stopping goes the other way and closes the UDB last.
 */
public class CPService implements IServiceLifecycle, IDefaultMessenger, ISettingsProvider, IPlanArchiveSpecProvider, IBackupApp {
    private static final Logger log = LoggerFactory.getLogger(CPService.class, "APP:: ");
    /**
     * stopTier gives each tier this long, so stop can wait about 30 s for each of the authorized,
     * universal and platform tiers before it closes the UDB.
     */
    private static final long STOP_TIMEOUT_SECONDS = 30;

    /**
     * fetchAuthoritySettings requests this path with the device's REST token; any answer other
     * than 200 fails the fetch.
     */
    static final String AUTHORITY_SETTINGS_PATH = "/api/v3/agent/settings";
    /** How often the agent logs in again when the authority gave no interval. */
    private static final long DEFAULT_REAUTHORIZE_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final String[] args;
    /**
     * Counted down once, at the end of stop; main blocks on it, so the process lives until stop
     * has finished.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Stays null when the HTTP server is disabled, and stop checks for that.
     */
    private JettyServer jettyServer;

    /**
     * The tier fields below are set during start and stay null before it; stopTier and stop allow
     * for that.
     */
    private PlatformModule platformModule;
    private Injector platformInjector;
    private UniversalModule universalModule;
    private Injector universalInjector;
    private ServiceManager universalServices;
    private UniversalStorageService storage;
    private ServiceManager platformServices;
    private EventBus eventBus;
    private ConfigUpdater configUpdater;
    private IServiceConfig serviceConfig;
    private ServiceModelService serviceModel;
    /**
     * Set on the starting thread and read by others through getPeer, hence volatile.
     */
    private volatile PeerController peer;
    /**
     * Set once by stop; it makes later stop calls return at once and keeps reauthorizeOrRegister
     * from scheduling another run.
     */
    private volatile boolean stopping;

    // The executors the app hands to the universal tier, sized from CpsProperty.ServiceExecutors.
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(
            CpsProperty.ServiceExecutors.SCHEDULED_INIT_THREAD_COUNT.getValue(), daemonThreads("Scheduled-%d"));
    /**
     * Uses the same initial thread count as the scheduled executor; like all four executors it is
     * shut down with shutdownNow in stop.
     */
    private final ScheduledExecutorService backgroundIoExecutor = Executors.newScheduledThreadPool(
            CpsProperty.ServiceExecutors.SCHEDULED_INIT_THREAD_COUNT.getValue(), daemonThreads("BackgroundIo-%d"));
    private final MessageReceiptExecutor messageReceiptExecutor = new MessageReceiptExecutor(
            CpsProperty.ServiceExecutors.MSG_INIT_THREAD_COUNT.getValue(),
            CpsProperty.ServiceExecutors.MSG_MAX_THREAD_COUNT.getValue(),
            CpsProperty.ServiceExecutors.MSG_KEEP_ALIVE_SECONDS.getValue(TimeUnit.SECONDS), daemonThreads("MessageReceipt-%d"));
    /**
     * Sized from the same three properties as the executor above, with its own thread names.
     */
    private final LegacyMessageReceiptExecutor legacyMessageReceiptExecutor = new LegacyMessageReceiptExecutor(
            CpsProperty.ServiceExecutors.MSG_INIT_THREAD_COUNT.getValue(),
            CpsProperty.ServiceExecutors.MSG_MAX_THREAD_COUNT.getValue(),
            CpsProperty.ServiceExecutors.MSG_KEEP_ALIVE_SECONDS.getValue(TimeUnit.SECONDS), daemonThreads("LegacyMessageReceipt-%d"));
    private final IPlanNetworkManager planNetworkManager = new PlanNetworkManager();
    private final AuthorityMessenger authorityMessenger = new AuthorityMessenger();

    /**
     * Threads are named by the format with a counter, e.g. "Scheduled-0", "Scheduled-1". As
     * daemons they never keep the process alive; the latch that main waits on does that.
     */
    private static ThreadFactory daemonThreads(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }

    public CPService(String[] args) {
        // The array is copied, so later changes by the caller reach neither the start log nor the
        // platform module.
        this.args = args.clone();
    }

    /** Starts the agent and keeps it running until it is stopped, e.g. by SIGTERM. */
    public static void main(String[] args) throws Exception {
        // The log directory property is set before the logging configuration is reloaded, so a
        // configuration that refers to it sees the value.
        System.setProperty("agent.log.dir", new AgentPaths().getLogDirectory().toString());
        Configurator.reconfigure();
        CPService app = new CPService(args);
        // The hook calls stop, which returns at once when stop has already run.
        Runtime.getRuntime().addShutdownHook(new Thread(app::stop, "shutdown"));
        app.start();
        app.stopped.await();
    }

    /**
     * Every step runs in order on the calling thread, and a step that throws ends start with its
     * exception.
     */
    public void start() {
        log.info("Starting the agent, args={}", String.join(" ", args));
        Authorizer.setApp(this);
        platformModule = new PlatformModule(this, args, new CryptoConfiguratorImpl());
        platformInjector = Guice.createInjector(platformModule);
        // From here each newer tier replaces the injector the bridge hands out, so lookups such as
        // getMyGuid reach the newest tier.
        DependencyInjectionBridge.setInjector(platformInjector);
        eventBus = platformInjector.getInstance(EventBus.class);
        configUpdater = platformInjector.getInstance(ConfigUpdater.class);
        serviceConfig = platformInjector.getInstance(IServiceConfig.class);
        serviceModel = platformInjector.getInstance(ServiceModelService.class);

        // Done before the UDB opens and the startup jobs run; an existing file is left as it is.
        installDefaultConfig(platformInjector.getInstance(AgentPaths.class));
        storage = platformInjector.getInstance(UniversalStorageService.class);
        // The UDB is started and awaited on its own, ahead of the jobs. It is filtered out of the
        // platform tier below, so it is neither started twice nor stopped before the other
        // platform services.
        storage.startAsync().awaitRunning();
        // Jobs run one by one on this thread in the module's order; one that throws ends start
        // before the platform services start.
        for (Runnable job : platformModule.getStartupJobs(platformInjector)) {
            log.info("Running startup job {}", job.getClass().getSimpleName());
            job.run();
        }
        platformServices = startTier("platform", platformModule.getServices(platformInjector).stream()
                .filter(service -> service != storage).toList());
        serviceConfig.getConfig().log(log);
        startUniversalTier();
    }

    /**
     * The universal tier: the app's runtime objects first (the UI, executors and backup controller that the
     * universal module binds), the connection to the authority, then its services and the HTTPS UI server.
     */
    private void startUniversalTier() {
        // The settings manager pulls the authority's settings through fetchAuthoritySettings,
        // which gives null until a REST token exists.
        setSettingsManager(new SettingsManager(storage, eventBus, this::fetchAuthoritySettings));
        // The backup controller must exist before the universal injector is made, and the
        // BackupService built there is handed this same controller.
        BackupController controller = new BackupController(getConfig(), new RestoreJobQueue(), serviceModel);
        setBackupController(controller);
        // Puts this device's computer into the model, from the guid and host name, before the
        // universal tier is built.
        updateMyComputer();

        universalModule = new UniversalModule(runtime, this);
        // A child of the platform injector, so universal bindings can use every platform binding.
        universalInjector = platformInjector.createChildInjector(universalModule);
        DependencyInjectionBridge.setInjector(universalInjector);
        universalInjector.getInstance(BackupService.class).setBackupController(controller);
        // The peer controller is built on the peer layer of the universal PeerService, so getPeer
        // returns null until this line.
        setPeer(new PeerController(universalInjector.getInstance(PeerService.class).getPeerLayer(), serviceConfig));
        universalServices = startTier("universal", universalModule.getServices(universalInjector));
        // The token authorizer starts knowing whether the model already counts the device as
        // authorized.
        httpTokenAuthorizer.start(getModel().isAuthorized());
        // A null property value counts as enabled; only TRUE turns the server off.
        if (Boolean.TRUE.equals(CpsProperty.HttpServer.DISABLED.getValue())) {
            log.info("The HTTP server is disabled");
        } else {
            jettyServer = new JettyServer(this, new JettyImpl());
            try {
                // A UI server that fails to start ends start with an IllegalStateException that
                // carries the cause.
                jettyServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start the UI server", e);
            }
        }
        if (getModel().isAuthorized()) {
            // A device still authorized from its last run has its authorized tier back before it logs in again.
            authorizeServiceManager();
        }
        // The first login attempt runs at once on the scheduled executor, off the starting thread,
        // and each run schedules the next.
        scheduledExecutor.execute(this::reauthorizeOrRegister);
    }

    /**
     * Logs in again by itself when the model asks for it, or registers automatically when the deployment's
     * values allow it; then does so again after the model's reauthorize interval.
     */
    private void reauthorizeOrRegister() {
        // Auto-registration, when allowed, takes the place of a login; either way a
        // RuntimeException is only logged, so the loop keeps going.
        try {
            if (Authorizer.isAutoRegister()) {
                Authorizer.autoRegister();
            } else {
                Authorizer.reauthorize();
            }
        } catch (RuntimeException e) {
            log.warn("Unable to log in again", e);
        } finally {
            // The interval is read from the model after this run; 0 or less uses one hour, so
            // 900000 puts the next run 15 minutes away and 0 puts it 3600000 ms away.
            long interval = getModel().getAppState().getReauthorizeInterval();
            // No run is scheduled once stop has begun; runs already queued are dropped by
            // shutdownNow.
            if (!stopping) {
                scheduledExecutor.schedule(this::reauthorizeOrRegister,
                        interval > 0 ? interval : DEFAULT_REAUTHORIZE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** This device as the social network holds it, with the guid of its identity. */
    private void updateMyComputer() {
        // Called again whenever the guid changes, so the computer in the model follows the guid;
        // its other fields are left null or 0.
        IdentityInfo identity = platformInjector.getInstance(IdentityInfo.class);
        OsInfoUtil osInfo = platformInjector.getInstance(OsInfoUtil.class);
        getModel().getSocial().setMyComputer(new Computer(identity.getGuid(), osInfo.getOsHostname(), null, null, 0, null));
    }

    /** Set when a login's settings fetch found no REST token yet; that login's token hand-over then fetches them. */
    private volatile boolean settingsAwaitToken;

    /**
     * The settings the authority holds for this device, over REST with the token of the last login; null until a
     * login of the authorized tier hands the token over, so the kept settings stay until then.
     */
    private Collection<SettingValue> fetchAuthoritySettings() throws Exception {
        // The provider is an optional dependency of the current injector; when it is unbound or
        // gives no requester, the fetch is marked as waiting for a token and yields null.
        Optional<AuthorityRestRequesterProvider> provider =
                DependencyInjectionBridge.getOptionalDependency(AuthorityRestRequesterProvider.class);
        IRestRequester requester = provider.map(AuthorityRestRequesterProvider::getAuthorityRestRequester).orElse(null);
        settingsAwaitToken = requester == null;
        if (requester == null) {
            return null;
        }
        RestResponse response = requester.get(AUTHORITY_SETTINGS_PATH).execute();
        // Any status but 200, e.g. 401, throws, so the settings manager gets the error instead of
        // a value.
        if (response.getStatus() != 200) {
            throw new IllegalStateException("The authority answered " + response.getStatus() + " for the settings");
        }
        // The array of values from the body becomes an unmodifiable list.
        return List.of(response.getBody(SettingValue[].class));
    }

    /** Puts the default config that ships with the program into the conf directory, where the config reads it. */
    private static void installDefaultConfig(AgentPaths agentPaths) {
        // The file goes into the conf directory under the same name it has among the classpath
        // resources in /conf/.
        Path target = agentPaths.getConfDirectory().resolve(ServiceConfig.DEFAULT_CONFIG_FILE_NAME);
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = CPService.class.getResourceAsStream("/conf/" + ServiceConfig.DEFAULT_CONFIG_FILE_NAME)) {
            // The conf directory is made first, since Files.copy does not create parent
            // directories.
            agentPaths.ensureDirectory(target.getParent());
            Files.copy(in, target);
            log.info("Installed the default config at {}", target);
        } catch (IOException e) {
            // An I/O failure ends start as an unchecked exception that names the target path.
            throw new UncheckedIOException("Unable to install the default config at " + target, e);
        }
    }

    /**
     * Guava's ServiceManager starts all services of the tier together. awaitHealthy blocks until
     * every one runs and throws IllegalStateException when any fails, so either the whole tier is
     * up or start ends.
     */
    private ServiceManager startTier(String tier, List<Service> services) {
        ServiceManager manager = new ServiceManager(services);
        manager.startAsync().awaitHealthy();
        log.info("Started the {} tier: {}", tier, manager.servicesByState().values());
        return manager;
    }

    /** Stops every tier, newest first, and closes the UDB. */
    public synchronized void stop() {
        if (stopping) {
            return;
        }
        stopping = true;
        log.info("Stopping the agent");
        stopAuthorizedTier();
        if (jettyServer != null) {
            try {
                // A UI server that fails to stop is only logged, so the tiers still stop.
                jettyServer.stop();
            } catch (Exception e) {
                log.warn("Unable to stop the UI server", e);
            }
        }
        stopTier("universal", universalServices);
        stopTier("platform", platformServices);
        if (storage != null) {
            // The UDB stops after the platform tier and is awaited with no timeout.
            storage.stopAsync();
            storage.awaitTerminated();
        }
        for (ExecutorService executor : List.of(scheduledExecutor, backgroundIoExecutor, messageReceiptExecutor,
                legacyMessageReceiptExecutor)) {
            // shutdownNow interrupts running tasks and drops queued ones, including a scheduled
            // login.
            executor.shutdownNow();
        }
        log.info("Stopped the agent");
        // Releases main, which then returns.
        stopped.countDown();
    }

    /**
     * Returns true when the tier never started (null manager) or stopped in time. A timeout is
     * logged with every service's state and returns false, and the caller goes on to the next
     * tier.
     */
    private boolean stopTier(String tier, ServiceManager manager) {
        if (manager == null) {
            return true;
        }
        try {
            manager.stopAsync().awaitStopped(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            log.info("Stopped the {} tier", tier);
            return true;
        } catch (TimeoutException e) {
            log.warn("The {} tier did not stop within {}s: {}", tier, STOP_TIMEOUT_SECONDS, manager.servicesByState());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Same as stop, so repeated calls do nothing more.
        stop();
    }

    /** A saved config goes to the desktop UIs; the config service itself schedules its sync with the authority. */
    @Subscribe
    public void onConfigSaved(ServiceConfigSaveEvent event) {
        ui.sendConfigResponse(null);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ConfigUpdater getConfigUpdater() {
        return configUpdater;
    }

    public ServiceConfig getConfig() {
        return serviceConfig.getConfig();
    }

    public ServiceModel getModel() {
        return serviceModel.getModel();
    }

    /** The connection to the authority, or null before the peer layer is up. */
    public PeerController getPeer() {
        return peer;
    }

    public void setPeer(PeerController peer) {
        this.peer = peer;
    }

    /** This device as the social network knows it, or null before the first login. */
    public Computer getMyComputer() {
        return getModel().getSocial().getMyComputer();
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutor;
    }

    public ScheduledExecutorService getBackgroundIoScheduledExecutorService() {
        return backgroundIoExecutor;
    }

    public MessageReceiptExecutor getMessageReceiptExecutor() {
        return messageReceiptExecutor;
    }

    public LegacyMessageReceiptExecutor getLegacyMessageReceiptExecutor() {
        return legacyMessageReceiptExecutor;
    }

    public IPlanNetworkManager getPlanNetworkManager() {
        return planNetworkManager;
    }

    public AuthorityMessenger getAuthorityMessenger() {
        return authorityMessenger;
    }

    public long getMyGuid() {
        // The guid comes from whichever tier injector the bridge holds; child injectors resolve
        // the platform's IdentityInfo binding, so this works in every tier.
        return DependencyInjectionBridge.getDependency(IdentityInfo.class).getGuid();
    }

    /** The logged-in user, or null before the first login. */
    public User getMyUser() {
        return getModel().getSocial().getMyUser();
    }

    /** The authority's computer as the social network knows it. */
    public Computer getCPC() {
        return getModel().getSocial().getCPC();
    }

    /** A computer of the social network, or null when it has none with that guid. */
    public Computer getComputer(Long guid) {
        return getModel().getSocial().getComputer(guid);
    }

    // ---- login ----

    /** The login response property that carries the device's REST token for the authority's API. */
    static final String REST_TOKEN_PROPERTY = "cpc.authToken";

    /**
     * Both are null while no authorized tier exists; only the synchronized tier methods change
     * them.
     */
    private AuthorizedModule authorizedModule;
    private ServiceManager authorizedServices;

    /** Builds and starts the authorized tier, unless it already runs. */
    public synchronized void authorizeServiceManager() {
        // A second call while the tier runs returns here, so the tier is built at most once until
        // stopAuthorizedTier clears it.
        if (authorizedServices != null) {
            return;
        }
        authorizedModule = new AuthorizedModule(this);
        // The authorized injector is a child of the universal one and becomes the bridge's
        // injector before its services start.
        Injector authorizedInjector = universalInjector.createChildInjector(authorizedModule);
        DependencyInjectionBridge.setInjector(authorizedInjector);
        authorizedServices = startTier("authorized", authorizedModule.getServices(authorizedInjector));
    }

    /** Stops the authorized tier; false when it did not stop within the timeout. */
    private synchronized boolean stopAuthorizedTier() {
        // The field is cleared before the stop, so even a tier that times out is replaced by a new
        // one on the next authorizeServiceManager.
        ServiceManager services = authorizedServices;
        authorizedServices = null;
        if (services == null) {
            return true;
        }
        // The bridge goes back to the universal injector before the authorized services stop.
        DependencyInjectionBridge.setInjector(universalInjector);
        return stopTier("authorized", services);
    }

    /**
     * Applies a successful login: the login key for the next automatic login, the authorization date, the data
     * keys, the offline password hash of a manual login, the licence and the REST token (with the settings, when
     * this login's fetch had no token yet); then the backup is set up for this identity, the model is saved as
     * authorized and {@link AuthorizedEvent} is posted.
     */
    public void authorize(CPCLoginMessage request, CPCLoginResponseMessage msg, ArchiveDataKeys newKeys,
                          String passwordHashV1, boolean manual, boolean autoAuthorize, boolean deferred) {
        // Steps run in order; the model becomes authorized and AuthorizedEvent is posted only
        // after the backup has been set up and started.
        IdentityInfo identity = platformInjector.getInstance(IdentityInfo.class);
        if (msg.getLoginKey() != null) {
            // A response without a login key leaves the stored key as it is; a response with one
            // stores it as a V1 archive key without metadata.
            platformInjector.getInstance(KeyStorage.class).saveLoginKey(ArchiveKeyAbstractFactory
                    .getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory().createWithoutMetadata(msg.getLoginKey()));
        }
        identity.setAuthDate(System.currentTimeMillis());
        if (newKeys != null) {
            // New data keys go to the runtime as one update command; null keys skip the command.
            runtime.run(new ArchiveDataKeysUpdateApiCmd(newKeys.getSecurityKeyType(), newKeys.getDataKey(),
                    newKeys.getSecureDataKey(), newKeys.getSecureDataKeyQA()));
        }
        // The offline hash is kept only for a manual login that is not deferred and that produced
        // a hash.
        if (manual && !deferred && passwordHashV1 != null) {
            platformInjector.getInstance(OfflinePasswordHashRepository.class).save(passwordHashV1);
        }
        // The response's licence replaces the held one, even when it is null.
        setLicense(msg.getLicense());
        String restToken = msg.getProperty(REST_TOKEN_PROPERTY);
        // The token goes to the authority requester provider. When the last settings fetch found
        // no token, the settings are fetched now, and a failure is only logged and keeps the
        // current settings.
        if (restToken != null) {
            DependencyInjectionBridge.getDependency(AuthorityRestRequesterProvider.class).setAuthToken(restToken);
            if (settingsAwaitToken) {
                try {
                    getSettingsManager().retrieveSettingsFromAuthority();
                } catch (SettingsNotAvailableException e) {
                    log.warn("Unable to retrieve settings from authority. Using current settings.", e);
                }
            }
        }
        // The user id is copied into a local for the identity below, while the guid is read from
        // IdentityInfo on each call and so follows later guid changes.
        int userId = msg.getUserId();
        getBackupController().setUp(new IBackupIdentity() {
            @Override
            public int getUserId() {
                return userId;
            }

            @Override
            public long getGuid() {
                return identity.getGuid();
            }
        }, newKeys == null ? null : newKeys.getDataKey());
        getBackupController().start();
        getModel().setAuthorized(true);
        getModel().save();
        log.info("Authorized: guid={} user={} manual={} auto={}", identity.getGuid(), userId, manual, autoAuthorize);
        eventBus.post(new AuthorizedEvent());
    }

    /** Deauthorizes the device: see {@link #deauthorizeWithGuid}, keeping its guid and dropping the user. */
    public void deauthorize(Enum<?> reauthorizeError, String reason) {
        // Always drops the user and keeps the guid; whether the tier stopped in time is not passed
        // on.
        deauthorizeNow(false, reauthorizeError, reason);
    }

    /**
     * Deauthorizes the device and gives it another device's guid, e.g. the old device's in a migration.
     *
     * @param keepUser whether the user stays in the model, for a login that follows at once
     * @return false when the authorized tier did not stop in time
     */
    public boolean deauthorizeWithGuid(Long newGuid, boolean keepUser, Enum<?> reauthorizeError, String reason) {
        // The guid changes only after the tier has stopped and the model was reset, and the
        // device's computer is then rebuilt with the new guid.
        boolean stopped = deauthorizeNow(keepUser, reauthorizeError, reason);
        platformInjector.getInstance(IdentityInfo.class).setGuid(newGuid);
        updateMyComputer();
        return stopped;
    }

    /** Deauthorizes the device and generates a new guid for it. */
    public void deauthorizeWithNewGuid(boolean keepUser, Enum<?> reauthorizeError, String reason) {
        // Unlike deauthorizeWithGuid, the tier's stop result is not returned here.
        deauthorizeNow(keepUser, reauthorizeError, reason);
        platformInjector.getInstance(IdentityInfo.class).setNewGuid();
        updateMyComputer();
    }

    /**
     * Stops the authorized tier and forgets the authorization: licence, login key and backup; the model and the
     * config are reset as they say. The reauthorize error is kept for the UI.
     */
    private boolean deauthorizeNow(boolean keepUser, Enum<?> reauthorizeError, String reason) {
        // Every step runs even when the tier did not stop in time; that outcome is only returned.
        log.warn("DEAUTHORIZE: {} (reauthorizeError={})", reason, reauthorizeError);
        // The user is read before the model is reset so that it can be put back.
        User user = getMyUser();
        boolean stopped = stopAuthorizedTier();
        getBackupController().stop();
        setLicense(null);
        platformInjector.getInstance(KeyStorage.class).saveLoginKey(null);
        serviceModel.deauthorize();
        serviceConfig.deauthorize();
        // Only a user with a username is restored: the social network is rebuilt with that one
        // user, date 0, no computers and empty maps, without a reset.
        if (keepUser && user != null && user.getUsername() != null) {
            getModel().getSocial().update(user.getUserId(), 0, List.of(user), List.of(), Map.of(), Map.of(), Map.of(), false);
        }
        // Set after the reset, so the error survives it and reaches the saved model.
        getModel().getAppState().setReauthorizeError(reauthorizeError);
        getModel().save();
        return stopped;
    }

    /** Applies the social network the authority sent and saves the model. */
    public void updateSocialNetwork(int userId, long socialNetworkDate, List<User> users, List<Computer> computers,
                                    Map<Long, Long> targetComputerUsages, Map<Long, String> backupSetIdPlanUids,
                                    Map<String, List<Long>> planUidDestinationIds, boolean reset, boolean notify) {
        // Updates the model's social network from the authority's values, then saves the model.
        getModel().getSocial().update(userId, socialNetworkDate, users, computers, targetComputerUsages,
                backupSetIdPlanUids, planUidDestinationIds, reset);
        getModel().save();
    }

    /** Whether an upgrade is being applied; the agent applies none while it runs. */
    public boolean isUpgrading() {
        return false;
    }

    /** The app's runtime once the universal tier runs. */
    public Optional<IClientRuntime> getClientRuntime() {
        // Empty until the universal tier's injector exists; after that, the runtime made with this
        // object, cast to IClientRuntime.
        return universalInjector == null ? Optional.empty() : Optional.of((IClientRuntime) runtime);
    }

    // ---- end of login ----

    // ---- UI: one HTTP token authorizer, reached both directly and through the UI controller ----

    private final HttpTokenAuthorizer httpTokenAuthorizer = new HttpTokenAuthorizer(this);
    /**
     * Initialized after httpTokenAuthorizer in field order, so the controller receives the same
     * non-null authorizer that getHttpTokenAuthorizer returns.
     */
    private final UIController ui = new UIController(httpTokenAuthorizer);

    public UIController getUI() {
        return ui;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return httpTokenAuthorizer;
    }

    // ---- end of UI ----

    // ---- backup ----

    private final IClientRuntimeService runtime = new ClientRuntimeService(this);
    /**
     * Set in startUniversalTier and read from other threads, hence volatile; getBackup returns
     * this same object.
     */
    private volatile BackupController backupController;
    /**
     * Set in startUniversalTier before the universal tier is built; authorize uses it to fetch the
     * settings once a token arrives.
     */
    private volatile ISettingsManager settingsManager;

    /** Runs commands against this app. */
    public IClientRuntimeService getRuntime() {
        return runtime;
    }

    /** The backup of this device (the BackupManager), or null before it is made. */
    public BackupController getBackupController() {
        return backupController;
    }

    public void setBackupController(final BackupController backupController) {
        this.backupController = backupController;
    }

    /** The backup controller, as the BackupManager. */
    @Override
    public BackupManager getBackup() {
        return backupController;
    }

    /** The engine parts of the newest tier that report diagnostics: its singletons that are responders. */
    public Iterable<IEngineDiagResponder> getDiagnosticResponders() {
        // The injector comes from the bridge, so the search covers the newest tier. Only singleton
        // bindings whose type is a responder count. Their instances go into an identity set, so
        // one object bound under several keys appears once. Getting an instance from the provider
        // creates any singleton that was not made yet.
        Injector injector = DependencyInjectionBridge.getDependency(Injector.class);
        Set<IEngineDiagResponder> responders = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Binding<?> binding : injector.getAllBindings().values()) {
            if (IEngineDiagResponder.class.isAssignableFrom(binding.getKey().getTypeLiteral().getRawType()) && Scopes.isSingleton(binding)) {
                responders.add((IEngineDiagResponder) binding.getProvider().get());
            }
        }
        return responders;
    }

    public ISettingsManager getSettingsManager() {
        return settingsManager;
    }

    public void setSettingsManager(final ISettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    // ---- end of backup ----

    // ---- migration ----

    private volatile com.ixlatra.common.License license;

    /** The licence the authority granted at the last login, or null when none is held. */
    public com.ixlatra.common.License getLicense() {
        return license;
    }

    /**
     * Set by authorize from the login response and cleared to null by deauthorizeNow.
     */
    public void setLicense(com.ixlatra.common.License license) {
        this.license = license;
    }

    // ---- end of migration ----
}
