/*
 * Builds the dependency injection bindings for the agent service process: it installs the crypto
 * and patch modules, registers platform services and startup jobs, and binds core singletons, many
 * of them eagerly. Several objects are created while configure runs, including the event bus with
 * its own thread pool and the config updater with a daemon scheduler, so the property values they
 * read are fixed for the life of the injector. The running CPService is shared into several
 * bindings: it is subscribed to the event bus, bound as the lifecycle, and handed to the config
 * updater, log writer and messaging settings. The data protector is chosen per operating system by
 * a provider method.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersionService;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.upgrade.AfterUpgradeStartupJob;
import com.ixlatra.service.upgrade.PatchModule;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.jna.win32.ProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ClientMessagingSettingProvider;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.os.INativeLogger;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.AbstractPlatformModule;
import com.renrilin.service.AgentSafeAsyncEventBus;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.LocaleStartupJob;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.app.SystemPropertiesSetStartupJob;
import com.renrilin.service.cloaking.WindowsShortcutsService;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.config.ServiceConfigUpgradeTool;
import com.renrilin.service.crypto.CryptoConfigurator;
import com.renrilin.service.crypto.CryptoConfiguratorImpl;
import com.renrilin.service.deployment.DeploymentPropertiesFile;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryStartupJob;
import com.renrilin.service.model.PopulateHashStrategyCacheStartupJob;
import com.renrilin.service.nativelogger.NativeLoggerService;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.peer.AddAuthorityToConfigStartupJob;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.storage.AuthorizedStorageValidator;
import com.renrilin.service.storage.IEndpointIdentifierProvider;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.LinuxEndpointIdentifierProvider;
import com.renrilin.service.storage.MacEndpointIdentifierProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.service.upgrade.SetupUpgradeForDevStartupJob;
import com.renrilin.service.upgrade.UpgradeCleanupStartupJob;
import com.renrilin.service.upgrade.UpgradeRebrandingCleanupStartupJob;
import com.renrilin.service.upgrade.UpgradeTransportKeysIntoUniversalStorage;
import com.renrilin.service.version.VersionArgForDevStartupJob;
import com.renrilin.time.ISleepService;
import com.renrilin.time.impl.SleepService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.TimerService;
import com.lorbetec.net.proxy.pac.ProxyAutoConfigEvaluatorImpl;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;
import com.lorbetec.service.model.KeyStorageImpl;
import com.lorbetec.service.timemachine.TimeMachineExclusionStartupJob;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;

import jakarta.inject.Singleton;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Module for all bindings for the platform module.
 */
class PlatformModule extends AbstractPlatformModule {
    private static final Logger log = LoggerFactory.getLogger(PlatformModule.class);

    /**
     * Running service instance; it is bound directly and passed into objects built during
     * configure.
     */
    private final CPService app;
    private final String[] applicationArguments;
    private final CryptoConfiguratorImpl cryptoConfigurator;

    /**
     * A null argument list or crypto configurator fails here with NullPointerException, when the
     * module is built rather than when the injector is created.
     */
    PlatformModule(CPService app, String[] applicationArguments, CryptoConfiguratorImpl cryptoConfigurator) {
        this.app = app;

        this.applicationArguments = Objects.requireNonNull(applicationArguments);
        this.cryptoConfigurator = Objects.requireNonNull(cryptoConfigurator);
    }

    @Override
    protected void configure() {
        super.configure();
        // The crypto configurator supplies its own module, and the same object is bound below, so
        // injected code sees the instance that produced those bindings.
        install(cryptoConfigurator.getModule());
        install(new PatchModule());

        bind(CryptoConfigurator.class)
            .toInstance(cryptoConfigurator);

        addService(UniversalStorageService.class);
        addService(IServiceConfig.class, ServiceConfigService.class);
        addService(IServiceModel.class, ServiceModelService.class);
        addService(RestRequestService.class);

        addStartupJob(AfterUpgradeStartupJob.class);
        addStartupJob(ServiceConfigUpgradeTool.class);
        addStartupJob(AddAuthorityToConfigStartupJob.class);
        addStartupJob(LocaleStartupJob.class);
        addStartupJob(PopulateHashStrategyCacheStartupJob.class);
        addStartupJob(VersionArgForDevStartupJob.class);
        addStartupJob(SetupUpgradeForDevStartupJob.class);
        addStartupJob(SystemPropertiesSetStartupJob.class);
        addStartupJob(MaxHeapMemoryStartupJob.class);
        addStartupJob(UpgradeCleanupStartupJob.class);
        addStartupJob(UpgradeRebrandingCleanupStartupJob.class);
        addStartupJob(UpgradeTransportKeysIntoUniversalStorage.class);
        addStartupJob(TimeMachineExclusionStartupJob.class);

        // Eager singletons are constructed as soon as the injector is created, so failures in
        // their constructors surface at startup rather than on first use.
        bind(AgentPaths.class)
            .asEagerSingleton();
        bind(IdentityInfo.class)
            .asEagerSingleton();
        bind(TransportKeyRepository.class)
            .asEagerSingleton();

        bind(ServiceArguments.class)
            .toInstance(new ServiceArguments(applicationArguments));
        // Two separate provider objects are made: this one is injectable itself, while the one in
        // the OsInformation binding supplies OsInformation.
        bind(OsInformationProvider.class).toInstance(new OsInformationProvider(new JvmProperty()));
        bind(CPVersionService.class)
            .asEagerSingleton();
        bind(ISleepService.class)
            .to(SleepService.class);
        bind(OfflinePasswordHashRepository.class)
            .asEagerSingleton();
        bind(ProxyAutoConfigEvaluator.class)
            .to(ProxyAutoConfigEvaluatorImpl.class)
            .asEagerSingleton();
        bind(OsInformation.class)
            .toProvider(new OsInformationProvider(new JvmProperty()));
        bind(OsInfoUtil.class)
            .asEagerSingleton();

        bind(KeyStorage.class)
            .to(KeyStorageImpl.class)
            .asEagerSingleton();
        // The event bus is built immediately and reads its pool settings now; see createEventBus.
        bind(EventBus.class)
            .toInstance(createEventBus());
        // Config updates run on one daemon thread named from ConfigUpdater-0, so they execute one
        // at a time and do not keep the JVM alive at shutdown.
        bind(ConfigUpdater.class)
            .toInstance(new ConfigUpdater(app, Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                    .setNameFormat("ConfigUpdater-%d")
                    .setDaemon(true)
                    .build()
                )));

        // The native logger binding and its service are added only when a native logger class is
        // present; otherwise neither is registered.
        NativeLoggerService.getNativeLoggerClass().ifPresent(this::configureNativeLogger);

        bind(IServiceLifecycle.class)
            .toInstance(app);
        bind(AppLogWriter.class)
            .toInstance(new CPServiceAppLogWriter(app));
        bind(JavaOptionUpdater.class)
            .asEagerSingleton();
        // Untargeted binding: the injector builds the class from its own injectable constructor.
        bind(AuthorizedStorageValidator.class);
        bind(ClientPeerLayerFactory.class)
            .asEagerSingleton();
        bind(IMessagingSettingProvider.class)
            .toInstance(new ClientMessagingSettingProvider(app));
        bind(DeploymentPropertiesFile.class).asEagerSingleton();
        bind(TimerService.class).asEagerSingleton();

        // The plain interface resolves to the REST request service registered above, while
        // injection points marked PlainRestRequesterFactory get the basic builder factory.
        bind(IRestRequesterBuilderFactory.class).to(RestRequestService.class);
        bind(IRestRequesterBuilderFactory.class).annotatedWith(PlainRestRequesterFactory.class).to(RestRequesterBuilderFactory.class);

        // Shortcut handling is bound, and eagerly created, only on Windows.
        if (SystemProperties.isOs(Os.Windows)) {
            bind(WindowsShortcutsService.class).asEagerSingleton();
        }
    }

    private void configureNativeLogger(Class<? extends INativeLogger> nativeLoggerClass) {
        Objects.requireNonNull(nativeLoggerClass);
        bind(INativeLogger.class).to(nativeLoggerClass).asEagerSingleton();
        addService(NativeLoggerService.class);
    }

    @Provides
    @Singleton
    private IProtectData getIProtectData() {
        if (SystemProperties.getOs() == Os.Windows) {
            return new ProtectData();
        }

        IEndpointIdentifierProvider endpointIdProvider = null;
        if (SystemProperties.getOs() == Os.Macintosh) {
            endpointIdProvider = new MacEndpointIdentifierProvider();
        } else if (SystemProperties.getOs() == Os.Linux) {
            endpointIdProvider = new LinuxEndpointIdentifierProvider();
        }

        // Only macOS or Linux reach this with a provider; the key is computed once, when the
        // singleton is first requested.
        if (endpointIdProvider != null) {
            LevelDbKeyProvider keyProvider = new LevelDbKeyProvider(new KeyGeneratorV2(), endpointIdProvider);
            return new LevelDbObfuscator(keyProvider.getKey());
        }

        log.warn("Unable to determine data protector for {}", SystemProperties.getOs());
        return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
    }

    /**
     * Builds a thread pool from the event bus properties, wraps it in AgentSafeAsyncEventBus, and
     * subscribes the service to that bus.
     */
    private EventBus createEventBus() {
        int core = CpsProperty.EventBus.INIT_THREAD_COUNT.getValue();
        int max = CpsProperty.EventBus.MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = CpsProperty.EventBus.KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        int queueSize = CpsProperty.EventBus.QUEUE_SIZE.getValue();
        // A queue size of zero or less throws IllegalArgumentException here.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(queueSize);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // Threads are named EBus0, EBus1 and so on, and are daemons, so the pool does not keep the
        // JVM running.
        builder.setNameFormat("EBus%1$d");
        builder.setDaemon(true);
        // With the defaults (4 core, 4 max, 8192 queued), the executor holds 4 running tasks plus
        // 8192 waiting; the next submission throws RejectedExecutionException under this policy.
        ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();

        // ThreadPoolExecutor adds threads beyond the core size only when the queue is full, so
        // with core equal to max the pool never grows; it throws IllegalArgumentException if max
        // is below core or not positive.
        ThreadPoolExecutor executor
            = new ThreadPoolExecutor(core, max, keepAlive, keepAliveUnits, queue, builder.build(), abortPolicy);
        // Lets even core threads exit after the keep-alive idle period, so an idle bus holds no
        // threads; this call throws if keep-alive is zero.
        executor.allowCoreThreadTimeOut(true);

        EventBus eventBus = new AgentSafeAsyncEventBus(executor);
        // Guava registers the service's subscriber methods, so they receive events posted to this
        // bus.
        eventBus.register(app);
        return eventBus;
    }
}
