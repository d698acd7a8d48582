/*
 * Starts a full agent under a temp directory and wires the backup pieces onto it in the order they
 * depend on each other. The constructor redirects system properties and starts the app. It then
 * seeds the social network model and attaches a settings manager, a backup controller and a peer
 * controller. Last, it builds an authorized child injector and starts that injector's storage
 * service. Tests reach everything through public final fields; close stops storage, then the app,
 * then restores each changed property.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.command.DumpCommand;
import com.lorbetec.service.restore.RestoreLocationResolver;
import com.lorbetec.service.restore.RestorePathProtectionService;
import com.lorbetec.service.settings.SettingValue;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.handler.RestoreLocationTranslator;
import com.renrilin.backup.handler.RestoreLocationTranslatorImpl;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.renrilin.service.AbstractAuthorizedModule;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingScope;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.IAuthorizedStorageService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent started in a temp folder as {@code main} starts it, with the backup joined to it as the app joins
 * it: the peer controller, the settings manager and the backup controller over the app's config and model, and
 * the backup service,
 * file activity and restore path protection in the tiers above the platform, as the modules add them. The
 * authority has sent a social network with one backup target and a plan for backup set 1. The authorized tier's
 * storage runs.
 */
public class BackupAgent implements AutoCloseable {
    public static final long TARGET_GUID = 20L;
    public static final long TARGET_NODE_GUID = 30L;

    /**
     * Maps each changed property to its value before the change, or to null if it was unset, so
     * close can put it back or clear it.
     */
    private final Map<String, String> savedProperties = new HashMap<>();
    /**
     * Handed to the settings manager through a supplier, so settings added later are seen on the
     * next retrieval.
     */
    private final List<SettingValue> authoritySettings = new ArrayList<>();
    /**
     * Built by the field initializer, before the constructor body sets the properties; only start
     * runs after them.
     */
    public final CPService app = new CPService(new String[0]);
    public final long myGuid;
    public final ServiceConfig config;
    public final SettingsManager settings;
    public final RestoreJobQueue restoreQueue = new RestoreJobQueue();
    public final BackupController backupController;
    public final Injector universal;
    public final Injector authorized;
    public final BackupService backupService;
    public final FileActivityService fileActivityService;
    public final AuthorizedStorageService authorizedStorage;

    public BackupAgent(Path tmp) {
        setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
        setProperty("user.home", tmp.resolve("home").toString());
        setProperty("c42.rootInstall", "false");
        app.start();
        // The bridge's injector is the one kept below as universal; its parent, the platform tier,
        // supplies identity, model and config.
        Injector platform = DependencyInjectionBridge.getDependency(Injector.class).getParent();
        myGuid = platform.getInstance(IdentityInfo.class).getGuid();
        config = app.getConfig();
        IServiceModel model = platform.getInstance(IServiceModel.class);
        // Seeds user 1, the target computer with its node guid, backup set 1 mapped to plan-1, and
        // plan-1 backing up to the target.
        model.getSocialNetworkModel().update(1, 1L, List.of(new User(1, "u@example.com", null, null)),
            List.of(new Computer(TARGET_GUID, "target", null, null, 0, TARGET_NODE_GUID)), Map.of(),
            Map.of(1L, "plan-1"), Map.of("plan-1", List.of(TARGET_GUID)), true);

        settings = new SettingsManager(platform.getInstance(UniversalStorageService.class), app.getEventBus(), () -> authoritySettings);
        backupController = new BackupController(config, restoreQueue, model);
        // The backup identity is user 1 together with this agent's own guid.
        backupController.setUp(new IBackupIdentity() {
            public int getUserId() {
                return 1;
            }

            public long getGuid() {
                return myGuid;
            }
        }, null);
        app.setSettingsManager(settings);
        app.setPeer(new PeerController(new ClientPeerLayerFactory().createPeerLayer(), platform.getInstance(IServiceConfig.class)));
        app.setBackupController(backupController);

        // Read after the app holds its settings manager, peer and backup controller, and before
        // the bridge is switched to the authorized tier.
        universal = DependencyInjectionBridge.getDependency(Injector.class);
        backupService = universal.getInstance(BackupService.class);
        backupService.setBackupController(backupController);
        authorized = universal.createChildInjector(new AbstractAuthorizedModule() {
            @Override
            protected void configure() {
                super.configure();
                addService(IFileActivityService.class, FileActivityService.class);
                addService(RestorePathProtectionService.class);
                addService(IAuthorizedStorageService.class, AuthorizedStorageService.class);
                // The providers call the app's getters at each injection, so the authorized tier
                // gets whatever backup manager and settings manager the app holds at that time.
                bind(BackupManager.class).toProvider(app::getBackup);
                bind(ISettingsManager.class).toProvider(app::getSettingsManager);
                // An eager singleton is built when the child injector is created, not on first
                // use.
                bind(RestoreLocationResolver.class).asEagerSingleton();
                bind(RestoreLocationTranslator.class).to(RestoreLocationTranslatorImpl.class);
            }
        });
        // From here on, bridge lookups resolve through the authorized tier, which still sees the
        // universal and platform bindings through its parents.
        DependencyInjectionBridge.setInjector(authorized);
        fileActivityService = authorized.getInstance(FileActivityService.class);
        authorizedStorage = authorized.getInstance(AuthorizedStorageService.class);
        // Blocks until the service reports that it is running, so tests start with authorized
        // storage up.
        authorizedStorage.startAsync().awaitRunning();
    }

    /** Has the authority hand out this general setting from now on, and fetches the settings. */
    public void setAuthoritySetting(String name, String value) throws Exception {
        authoritySettings.add(new SettingValue(name, value, SettingScope.GENERAL));
        // Retrieval reads the whole accumulated list through the supplier, so earlier settings are
        // sent again along with the new one.
        settings.retrieveSettingsFromAuthority();
    }

    private void setProperty(String key, String value) {
        // Records the prior value, which may be null, before overwriting it.
        savedProperties.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @Override
    public void close() {
        // Shuts down in reverse of start: authorized storage first, then the app, then the
        // properties.
        authorizedStorage.stopAsync().awaitTerminated();
        app.stop();
        savedProperties.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }
}
