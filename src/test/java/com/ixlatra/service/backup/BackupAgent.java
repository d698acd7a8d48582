package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.RestoreJobQueue;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.settings.SettingValue;
import com.renrilin.config.ConfigProperties;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.service.settings.SettingScope;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of the agent the backup works with, built in a temp folder as the app builds them: the UDB, the
 * model, the config from the default file, the settings, the restore queue, the backup controller and the app.
 */
public class BackupAgent implements AutoCloseable {
    public static final long MY_GUID = 10L;
    public static final long TARGET_GUID = 20L;
    public static final long TARGET_NODE_GUID = 30L;

    private final Map<String, String> savedProperties = new HashMap<>();
    private final List<SettingValue> authoritySettings = new ArrayList<>();
    public final EventBus eventBus = new EventBus();
    public final UniversalStorageService udb;
    public final Injector injector;
    public final IServiceModel model;
    public final ServiceConfig config;
    public final SettingsManager settings;
    public final RestoreJobQueue restoreQueue = new RestoreJobQueue();
    public final BackupController backupController;
    public final CPService app = new CPService();

    public BackupAgent(Path tmp) throws Exception {
        setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
        setProperty("user.home", tmp.resolve("home").toString());
        AgentPaths paths = new AgentPaths();
        Files.createDirectories(paths.getConfDirectory());
        try (InputStream in = getClass().getResourceAsStream("/conf/default.service.xml")) {
            Files.copy(in, paths.getConfDirectory().resolve(ServiceConfig.DEFAULT_CONFIG_FILE_NAME));
        }
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        injector = Guice.createInjector(binder -> {
            binder.bind(UniversalStorageService.class).toInstance(udb);
            binder.bind(IServiceModel.class).to(com.ixlatra.service.model.ServiceModelService.class);
        });
        DependencyInjectionBridge.setInjector(injector);
        model = injector.getInstance(IServiceModel.class);
        model.startAsync().awaitRunning();
        model.getSocialNetworkModel().update(1, 1L, List.of(new User(1, "u@example.com", null, null)),
            List.of(new Computer(TARGET_GUID, "target", null, null, 0, TARGET_NODE_GUID)), Map.of(),
            Map.of(1L, "plan-1"), Map.of("plan-1", List.of(TARGET_GUID)), true);

        config = new ServiceConfig(null, paths.getConfDirectory(), "test");
        config.fromXml(config.getDefaultConfig(), new ConfigProperties.Builder().buildLoadFromDisk(true));
        settings = new SettingsManager(udb, eventBus, () -> authoritySettings);
        backupController = new BackupController(config, restoreQueue, model);

        app.setMyGuid(MY_GUID);
        app.setSettingsManager(settings);
        app.setBackupController(backupController);
    }

    /** Has the authority hand out this general setting from now on, and fetches the settings. */
    public void setAuthoritySetting(String name, String value) throws Exception {
        authoritySettings.add(new SettingValue(name, value, SettingScope.GENERAL));
        settings.retrieveSettingsFromAuthority();
    }

    private void setProperty(String key, String value) {
        savedProperties.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @Override
    public void close() {
        for (Service service : List.<Service>of(model, udb)) {
            service.stopAsync().awaitTerminated();
        }
        savedProperties.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }
}
