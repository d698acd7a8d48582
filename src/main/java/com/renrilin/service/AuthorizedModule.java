/*
 * Builds the Guice wiring for a running CPService. configure() adds to the base module's
 * registrations: agents, many services, and interface-to-class bindings, some of them only when a
 * static OS or environment check passes. The provider methods hand out objects taken from the
 * CPService held since construction, so those parts of the graph reflect the app's state when
 * injection happens. The v3 engine gets its own named singleton event bus, backed by a bounded
 * thread pool whose sizes come from V3EngineEventBus settings.
 */
package com.renrilin.service;

import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.localarchive.LocalArchiveDestinationService;
import com.ixlatra.service.backup.localarchive.LocalArchiveDestinationServiceImpl;
import com.ixlatra.service.command.CliAgent;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.IMigrationService;
import com.ixlatra.service.migration.MigrationModule;
import com.ixlatra.service.migration.MigrationRestoreService;
import com.ixlatra.service.migration.MigrationService;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.BackupTargetReconnectOnNetworkInterfaceChangesService;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionService;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionServiceImpl;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.exclusions.SourceCodeExclusionServiceImpl;
import com.renrilin.backup.handler.RestoreLocationTranslator;
import com.renrilin.backup.handler.RestoreLocationTranslatorImpl;
import com.renrilin.detect.fulldiskaccess.FullDiskAccessDetectionService;
import com.renrilin.diagnostic.AgentDiagnosticService;
import com.renrilin.diagnostic.IAgentDiagnosticService;
import com.renrilin.engine.diag.asynctask.AsyncTaskTrackingService;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.PlanNetworkEventProxyService;
import com.renrilin.engine.v3.V3BackupAdapter;
import com.renrilin.engine.v3.V3PlanNetworkService;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.engine.v3.V3PushEngine.V3EngineEventBus;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPostValidationService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPreValidationService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.engine.v3.systemcheck.SystemCheckService;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.os.win.usersession.WindowsUserSession;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.service.app.SearchFileVersionsService;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupService;
import com.renrilin.service.backup.pause.delegate.IPauseBackupAllowedDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegateFactory;
import com.renrilin.service.backup.pause.delegate.PauseBackupAllowedDelegate;
import com.renrilin.service.backup.pause.delegate.PauseBackupDelegateV1;
import com.renrilin.service.backup.pause.delegate.V1V3PauseBackupDelegateFactory;
import com.renrilin.service.clientcustomization.CustomizationAuthorizedService;
import com.renrilin.service.cloaking.DeviceCloakingService;
import com.renrilin.service.io.FileSystemAgent;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryService;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.restoretool.RestoreToolService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.IAuthorizedStorageService;
import com.renrilin.service.uiinfo.AuthorizedUIInfoService;
import com.renrilin.service.useractivity.UserActivityWatcherService;
import com.renrilin.service.usersession.WindowsUserSessionAuthorizedService;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.throttle.ThrottlerService;
import com.lorbetec.service.checkupgrade.CheckUpgradeService;
import com.lorbetec.service.checkupgrade.CheckUpgradeServiceImpl;
import com.lorbetec.service.migration.DeviceMigrationAuthorizedClient;
import com.lorbetec.service.migration.DeviceMigrationService;
import com.lorbetec.service.migration.DeviceMigrationUsmtRestoreService;
import com.lorbetec.service.migration.MigrationFileSelectionMapper;
import com.lorbetec.service.migration.UsmtEligibilityService;
import com.lorbetec.service.migration.UsmtModule;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.lorbetec.service.restore.RestoreLocationResolver;
import com.lorbetec.service.restore.RestorePathProtectionService;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every binding that needs live app state goes through the one CPService given to the constructor,
 * so each module instance serves one app instance.
 */
public class AuthorizedModule extends AbstractAuthorizedModule {
    /**
     * Set once and then read by configure() and by each provider method; configure() dereferences
     * it directly, so a null app makes injector creation fail.
     */
    private final CPService app;

    public AuthorizedModule(CPService app) {
        this.app = app;
    }

    /**
     * Runs once while the injector is being built, and the static checks below are evaluated at
     * that moment, so the resulting graph stays fixed for the life of the injector.
     */
    @Override
    protected void configure() {
        super.configure();

        // Migration bindings are installed on every platform, unlike UsmtModule below, which
        // depends on an OS check.
        install(new MigrationModule());
        addAgent(CliAgent.class);
        addAgent(FileSystemAgent.class);

        // Entry into the app instance
        bind(CPService.class).toInstance(app);

        // Services
        addService(LicensedFeatureService.class);
        addService(CustomizationAuthorizedService.class);

        // The concrete cloaking class comes from a static call made during configure, so the
        // implementation is settled once per injector.
        addService(DeviceCloakingService.getCloakingServiceClass());

        // TODO: Check if VSSService needs to be a feature or an ENV
        addService(VSSService.class);

        addService(ThrottlerService.class);
        addService(UserActivityWatcherService.class, UserActivityWatcherService.getImpl());
        addService(PauseBackupService.class);

        // The new version of the engine.
        addService(V3PushEngine.class);
        addService(ILocalStorageService.class, LocalStorageService.class);
        addService(IPlanNetworkService.class, V3PlanNetworkService.class);
        addService(DataExtractionService.class);
        addService(DataPipeService.class);
        addService(BackupSessionPreValidationService.class);
        addService(BackupSessionPostValidationService.class);
        addService(V3EngineSettingsService.class);
        addService(BackupSessionStateService.class);
        addService(BackupSessionControllerService.class);
        addService(PlanNetworkEventProxyService.class);
        addService(SystemCheckService.class);
        addService(IAsyncTaskTrackingService.class, AsyncTaskTrackingService.class);

        addService(SearchFileVersionsService.class);
        addService(IFileActivityService.class, FileActivityService.class);

        // Singleton scope: every injection of the mapper within this injector receives the same
        // object.
        bind(MigrationFileSelectionMapper.class).in(Scopes.SINGLETON);
        addService(DeviceMigrationService.class);
        // When this check fails, neither UsmtModule's bindings nor the USMT restore service exist,
        // so code that injects them needs the same guard.
        if (DeviceMigrationUsmtRestoreService.isSupportedOs()) {
            install(new UsmtModule());
            addService(DeviceMigrationUsmtRestoreService.class);
        }
        addService(IMigrationRestoreService.class, MigrationRestoreService.class);
        addService(IMigrationService.class, MigrationService.class);

        // Keeps the restore engine from restoring to protected paths.
        addService(RestorePathProtectionService.class);

        // UI information
        addService(AuthorizedUIInfoService.class);

        addService(MaxHeapMemoryService.class);

        // if User Session Service is Enabled (Windows, Currently) - Start it.
        addService(PauseBackupService.class);
        // The Windows session object is bound only when isEnv() holds, and asEagerSingleton makes
        // Guice construct it while the injector is being created, not on first use.
        if (WindowsUserSession.isEnv()) {
            addService(WindowsUserSessionAuthorizedService.class);
            bind(WindowsUserSession.class).asEagerSingleton();
        }

        // Eager singleton: the V3 adapter is built at injector creation and shared by every
        // request for IBackupLayerAdapter.
        bind(IBackupLayerAdapter.class).to(V3BackupAdapter.class).asEagerSingleton();

        // These linked bindings have no scope of their own, so a request for the interface
        // resolves through the implementation's binding and shares whatever scope that class has.
        bind(IPauseBackupService.class).to(PauseBackupService.class);
        bind(IPauseBackupDelegateFactory.class).to(V1V3PauseBackupDelegateFactory.class);
        bind(IThrottlerService.class).to(ThrottlerService.class);
        // app.getPlanNetworkManager() is called only once, here, so the manager must already exist
        // when configure runs; Guice rejects a null instance, and injected code never sees a later
        // replacement.
        bind(IPlanNetworkManager.class).toInstance(app.getPlanNetworkManager());

        // Authorized Storage
        addService(IAuthorizedStorageService.class, AuthorizedStorageService.class);
        addService(AuthorizedService.class);
        addService(AccessTokenService.class);

        addService(BackupTargetReconnectOnNetworkInterfaceChangesService.class);

        addService(RestoreToolService.class);

        // On systems that fail this check the service is simply not registered.
        if (FullDiskAccessDetectionService.isSupportedOs()) {
            addService(FullDiskAccessDetectionService.class);
        }

        bind(IPauseBackupAllowedDelegate.class).to(PauseBackupAllowedDelegate.class);
        // A direct injection of IPauseBackupDelegate always yields PauseBackupDelegateV1, whatever
        // the factory bound above would choose.
        bind(IPauseBackupDelegate.class).to(PauseBackupDelegateV1.class);
        addService(IAgentDiagnosticService.class, AgentDiagnosticService.class);

        addService(SourceCodeExclusionServiceImpl.class);
        // The implementation is registered as a service and is also linked from its interface as
        // an eager singleton, so the interface's instance exists once the injector is built.
        bind(SourceCodeExclusionService.class).to(SourceCodeExclusionServiceImpl.class).asEagerSingleton();

        addService(NetworkMountPointExclusionServiceImpl.class);
        // Same two-step registration as the source-code exclusion service above.
        bind(NetworkMountPointExclusionService.class).to(NetworkMountPointExclusionServiceImpl.class).asEagerSingleton();

        // Untargeted bindings declare these classes to Guice so their dependencies are checked at
        // injector creation; without a scope, each injection gets a new instance unless the class
        // declares one.
        bind(AuthorityRestRequesterProvider.class);
        bind(DeviceMigrationAuthorizedClient.class);
        bind(UsmtEligibilityService.class);
        // Built once, eagerly, when the injector is created.
        bind(RestoreLocationResolver.class).asEagerSingleton();
        bind(RestoreLocationTranslator.class).to(RestoreLocationTranslatorImpl.class);

        addService(CheckUpgradeService.class, CheckUpgradeServiceImpl.class);
        addService(LocalArchiveDestinationServiceImpl.class);
        // Same two-step pattern: service registration plus an eager interface binding to the same
        // implementation.
        bind(LocalArchiveDestinationService.class).to(LocalArchiveDestinationServiceImpl.class).asEagerSingleton();
    }

    /**
     * Unscoped provider: app.getBackup() runs on every injection, so callers get whatever
     * BackupManager the app holds at that moment, and Guice fails the injection on null because
     * nothing here is marked nullable.
     */
    @Provides
    BackupManager getBackupManager() {
        return app.getBackup();
    }

    /**
     * Walks app.getPeer() and then getPeerLayer() on each injection; a null peer would throw
     * NullPointerException during provisioning.
     */
    @Provides
    IPeerLayer getPeerLayer() {
        return app.getPeer().getPeerLayer();
    }

    @Provides
    PeerNetwork getPeerNetwork() {
        return app.getModel().getPeerNetwork();
    }

    /**
     * Provides the IPlanArchiveSpecProvider; the CPService instance fulfils the interface contract.
     */
    @Provides
    IPlanArchiveSpecProvider getPlanArchiveSpecProvider() {
        return app;
    }

    @Provides
    ISettingsManager getSettingsManager() {
        return app.getSettingsManager();
    }

    /**
     * Guice supplies IServiceModel, and each injection builds a fresh LocalIdentity from its
     * social-network model, so injection points never share an identity.
     */
    @Provides
    public LocalIdentity getLocalIdentity(IServiceModel serviceModel) {
        return new LocalIdentity(serviceModel.getSocialNetworkModel());
    }

    /**
     * The v3 engine's event bus runs on a thread pool sized from the V3EngineEventBus settings.
     */
    @Provides
    @Singleton
    @Named("v3Engine")
    public EventBus getV3EngineEventBus() {
        // The settings are read only when this provider runs, which @Singleton limits to once per
        // injector, so later setting changes do not resize the pool.
        final int initThreadCount = V3EngineEventBus.INIT_THREAD_COUNT.getValue();
        final int maxThreadCount = V3EngineEventBus.MAX_THREAD_COUNT.getValue();
        final TimeUnit unit = TimeUnit.SECONDS;
        // The keep-alive is requested in the same unit that is passed to the executor, so number
        // and unit always agree; it only retires threads above the core count, because core-thread
        // timeout stays off.
        long seconds = V3EngineEventBus.KEEP_ALIVE_SECONDS.getValue(unit);

        final int queueSize = V3EngineEventBus.QUEUE_SIZE.getValue();
        // LinkedBlockingQueue throws IllegalArgumentException for a size of zero or less; the pool
        // grows past the core count only after this queue is full.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // ThreadFactoryBuilder fills %1$d from a counter starting at 0, which gives names such as
        // v3eng-EventBus 0 and v3eng-EventBus 1.
        builder.setNameFormat("v3eng-EventBus %1$d");
        // Daemon threads let the JVM exit without this pool being shut down.
        builder.setDaemon(true);
        // With AbortPolicy, a post that finds the queue full and all max threads busy throws
        // RejectedExecutionException instead of blocking.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();

        // Example with core 2, max 4 and queue 10: the first 2 tasks run on core threads, the next
        // 10 wait in the queue, tasks 13 and 14 add threads 3 and 4, and task 15 is rejected while
        // all are busy. The constructor throws IllegalArgumentException when core is negative, max
        // is not positive or is below core, or keep-alive is negative.
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(initThreadCount, maxThreadCount, seconds, unit, queue, builder.build(), handler);
        // Core threads exist before the first event is posted, instead of being created as tasks
        // arrive.
        executor.prestartAllCoreThreads();
        return new AgentSafeAsyncEventBus(executor);
    }

    /**
     * Returns the app's authority messenger afresh on each injection, like the other app-backed
     * providers.
     */
    @Provides
    private AuthorityMessenger getAuthorityMessenger() {
        return app.getAuthorityMessenger();
    }
}
