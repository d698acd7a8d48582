/*
 * Builds the bindings shared by the client and the service: CLI commands, peer, backup, UI and
 * deployment services, plus many objects taken straight from the running CPService. Most instance
 * bindings call app getters while configure runs, so those objects must already exist when the
 * module is configured. The backup schedule is instead fetched through a provider at each
 * injection, and the provider methods run on first request. Two scheduled executors are exposed:
 * an unqualified one and one qualified by the background IO name.
 */
package com.ixlatra.service;

import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.service.backup.BackupSchedule;
import com.ixlatra.service.command.AgentCommand;
import com.ixlatra.service.command.CliExecutor;
import com.ixlatra.service.command.DumpCommand;
import com.ixlatra.service.command.GetLogsCommand;
import com.ixlatra.service.command.HelpCommand;
import com.ixlatra.service.command.VersionCommand;
import com.ixlatra.service.peer.AuthorizerService;
import com.ixlatra.service.peer.AuthorizerServiceImpl;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.UIService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.engine.diag.EngineCommand;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import com.renrilin.os.win.WindowsFileMetadata;
import com.renrilin.retry.AsyncRetryExecutor;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.auth.AuthorityReconnectService;
import com.renrilin.service.auth.AuthorityReconnectServiceImpl;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.renrilin.service.coredump.CoreDumpService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.peer.IDefaultMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.proxy.ProxyAutoConfigService;
import com.renrilin.service.proxy.ProxyAutoConfigServiceImpl;
import com.renrilin.service.proxy.ProxyModule;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.systemtray.SystemTrayOnStartupService;
import com.renrilin.service.ui.http.KeystoreService;
import com.renrilin.service.uiinfo.UIInfoService;
import com.renrilin.time.ITimeService;
import com.renrilin.time.impl.TimeService;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceClient;
import com.lorbetec.service.migration.DeviceMigrationSelfServiceState;
import com.lorbetec.service.userhome.UserHomeService;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import jakarta.inject.Singleton;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Module for bindings for both the client and the service.
 */
public class UniversalModule extends AbstractUniversalModule {

    public static final String BACKGROUND_IO_SCHEDULED_EXECUTOR = "backgroundIoScheduledExecutor";

    private final CPService app;

    /**
     * The runtime goes to the base module; app is kept for the getters and instance bindings
     * below.
     */
    UniversalModule(IClientRuntimeService runtime, CPService app) {
        super(runtime);
        this.app = app;
    }

    @Override
    protected void configure() {
        super.configure();

        // Untargeted bindings for the concrete command classes, so the injector can build them.
        bind(DumpCommand.class);
        bind(GetLogsCommand.class);
        bind(HelpCommand.class);
        bind(VersionCommand.class);

        addService(AuthorityReconnectService.class, AuthorityReconnectServiceImpl.class);
        addService(PeerService.class);
        addService(BackupService.class);

        addService(DeploymentService.class);
        addService(CustomizationUniversalService.class);
        addService(UIService.class);
        addService(KeystoreService.class);
        addService(UIInfoService.class);
        addService(CoreDumpService.class);
        // The registered class is whatever the static lookup returns when configure runs.
        addService(SystemTrayOnStartupService.getSystemTrayOnStartupServiceClass());

        // Each toInstance call here invokes the app getter immediately, so everything injected
        // shares that same object; Guice rejects a null instance, so a null return fails the
        // binding.
        bind(UIController.class)
            .toInstance(app.getUI());
        bind(ICPNative.class)
            .to(CPNative.class)
            .asEagerSingleton();
        bind(IWindowsFileMetadata.class)
            .toInstance(WindowsFileMetadata.INSTANCE);
        bind(HttpTokenAuthorizer.class)
            .toInstance(app.getHttpTokenAuthorizer());
        // The app itself fills several roles here: default messenger, settings provider and the
        // source of the UI and executors.
        bind(IDefaultMessenger.class)
            .toInstance(app);
        bind(LegacyMessageReceiptExecutor.class)
            .toInstance(app.getLegacyMessageReceiptExecutor());
        bind(MessageReceiptExecutor.class)
            .toInstance(app.getMessageReceiptExecutor());
        // Unqualified scheduled executor; the background IO one is reached only with the
        // BACKGROUND_IO_SCHEDULED_EXECUTOR name.
        bind(ScheduledExecutorService.class)
            .toInstance(app.getScheduledExecutorService());
        bind(ISettingsProvider.class)
            .toInstance(app);
        bind(NetworkInterfaceWatcher.class)
            .toInstance(NetworkInterfaceWatcher.getInstance());
        bind(AuthorizerService.class)
            .to(AuthorizerServiceImpl.class)
            .asEagerSingleton();
        // Unscoped provider: the lambda runs on every injection, so each injection receives the
        // schedule the backup controller holds at that moment.
        bind(BackupSchedule.class)
            .toProvider(() -> app.getBackupController().getSchedule());
        bind(ServiceProxy.class);
        bind(UserHomeService.class);
        bind(AsyncRetryExecutor.class);
        bind(DeviceMigrationSelfServiceClient.class);
        bind(DeviceMigrationSelfServiceState.class);

        bind(RuntimeMXBean.class)
            .toInstance(ManagementFactory.getRuntimeMXBean());


        bind(IPasswordHashUtils.class)
            .to(PasswordHashUtils.class)
            .asEagerSingleton();

        bind(ITimeService.class)
            .to(TimeService.class)
            .asEagerSingleton();

        // Proxy bindings come from their own module, alongside the PAC service registered next.
        install(new ProxyModule());

        addService(ProxyAutoConfigService.class, ProxyAutoConfigServiceImpl.class);
    }

    /**
     * Built once, on first request, from the app and three command classes.
     */
    @Provides
    @Singleton
    private CliExecutor getCliExecutor() {
        return CliExecutor.buildFromClasses(app, ImmutableSet.of(
            ServiceCommand.class,
            AgentCommand.class,
            EngineCommand.class
        ));
    }

    /**
     * Wraps the shared instance from getInstance so it can be injected.
     */
    @Singleton
    @Provides
    private FileTransferService getFileTransferService() {
        return FileTransferService.getInstance();
    }

    /**
     * Uses Guice's own Singleton annotation, which Guice scopes the same way as the jakarta one on
     * the other provider methods.
     */
    @com.google.inject.Singleton
    @Provides
    @Named(BACKGROUND_IO_SCHEDULED_EXECUTOR)
    private ScheduledExecutorService getBackgroundIoExecutor() {
        return app.getBackgroundIoScheduledExecutorService();
    }
}
