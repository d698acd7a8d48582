/*
 * Installs a real ServiceConfigService with Guice, using the default service XML plus a custom
 * config holding one backup set under /home/old. The udb and system properties are under a
 * temporary folder. The tests check where UserHomeService.resolve finds the user home and what
 * apply changes and saves. install sets properties before AgentPaths is built, and restore stops
 * the udb and puts the original properties back.
 */
package com.lorbetec.service.userhome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.os.ICPNative;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserHomeServiceTest {
    private final Map<String, String> saved = new HashMap<>();
    /**
     * Read by the ICPNative proxy on every call, so a test can change the console user's home
     * after injection.
     */
    private Optional<String> consoleUserHome = Optional.empty();
    private UniversalStorageService udb;
    private UserHomeService userHomes;
    private IServiceConfig serviceConfig;

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @BeforeEach
    void install() throws IOException {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("user.home", tmp.resolve("home").toString());
        set("c42.rootInstall", "false");
        // Built after the properties are set, so the conf directory falls under tmp.
        AgentPaths paths = new AgentPaths();
        Files.createDirectories(paths.getConfDirectory());
        // The default XML comes from the test classpath into the conf directory, where the config
        // service reads it.
        try (InputStream in = getClass().getResourceAsStream("/conf/default.service.xml")) {
            Files.copy(in, paths.getConfDirectory().resolve("default.service.xml"));
        }
        // The custom config selects /home/old/Documents/ and keeps the cache and manifest under
        // tmp. It is passed in below as the "config=" service argument.
        Path custom = Files.writeString(tmp.resolve("custom.xml"), "<config><serviceBackup><backup>"
            + "<cachePath>" + tmp.resolve("cache") + "</cachePath><manifestPath>" + tmp.resolve("archives") + "</manifestPath>"
            + "<backupSets><backupSet id=\"1\"><backupPaths><pathSet><path include=\"/home/old/Documents/\"/></pathSet>"
            + "</backupPaths></backupSet></backupSets></backup></serviceBackup></config>");
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        // Only getActiveConsoleUserHome answers, with the current consoleUserHome; every other
        // call returns null.
        ICPNative cpNative = (ICPNative) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICPNative.class },
            (proxy, method, args) -> method.getName().equals("getActiveConsoleUserHome") ? consoleUserHome : null);

        // ServiceConfigService is the real IServiceConfig. The log writer and lifecycle are no-op
        // lambdas, and ConfigUpdater gets null for both arguments.
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(IServiceConfig.class).to(ServiceConfigService.class);
            binder.bind(ConfigUpdater.class).toInstance(new ConfigUpdater(null, null));
            binder.bind(UniversalStorageService.class).toInstance(udb);
            binder.bind(AgentPaths.class).toInstance(paths);
            binder.bind(EventBus.class).toInstance(new EventBus());
            binder.bind(ServiceArguments.class).toInstance(new ServiceArguments(new String[] { "config=" + custom }));
            binder.bind(AppLogWriter.class).toInstance(() -> { });
            binder.bind(IServiceLifecycle.class).toInstance(() -> { });
            binder.bind(ICPNative.class).toInstance(cpNative);
        });
        userHomes = injector.getInstance(UserHomeService.class);
        serviceConfig = injector.getInstance(IServiceConfig.class);
    }

    @AfterEach
    void restore() {
        udb.stopAsync().awaitTerminated();
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    @Test
    void resolvesFromAgentPathsTheDetectedDeploymentValueOrTheConsoleUser() {
        // On a non-root install the home comes from the user.home property.
        assertEquals(tmp.resolve("home").toString(), userHomes.resolve());

        set("c42.rootInstall", "true");
        // On a root install with no console user and nothing detected there is no home, so resolve
        // returns null.
        assertNull(userHomes.resolve());
        consoleUserHome = Optional.of("/home/console");
        assertEquals("/home/console", userHomes.resolve());
        // A detected value wins over the console user, and its backslashes become slashes:
        // "D:\\Users\\detected" resolves to "D:/Users/detected".
        udb.setPropertyString(UserHomeService.DEPLOYMENT_DETECTED_USER_HOME_KEY, "D:\\Users\\detected");
        assertEquals("D:/Users/detected", userHomes.resolve());
    }

    @Test
    void applyingAUserHomeMovesBackupPathsAndSavesTheConfig() throws Exception {
        ServiceConfig config = serviceConfig.getConfig();
        // Locked beforehand to show that apply sets the value without dropping the lock.
        config.userHome.setLocked(true);
        userHomes.apply("/home/old");
        assertEquals("/home/old", config.userHome.getValue());
        assertTrue(config.userHome.isLocked());

        // The second apply rewrites /home/old/Documents/ to /home/new/Documents/ and stores the
        // config in the udb under SERVICE_CONFIG, lock attribute included. It also marks the
        // backup sets to override their lock for the changed home.
        userHomes.apply("/home/new");
        String stored = udb.getPropertyString("SERVICE_CONFIG").orElseThrow();
        assertTrue(stored.contains("<userHome locked=\"true\">/home/new</userHome>"), stored);
        assertTrue(stored.contains("/home/new/Documents/"), stored);
        assertTrue(config.serviceBackup.backup.backupSets.shouldOverrideLockForChangedUserHome());

        // With false, only userHome changes and the backup paths stay under /home/new.
        userHomes.apply("/home/other", false);
        stored = udb.getPropertyString("SERVICE_CONFIG").orElseThrow();
        assertTrue(stored.contains("/home/other</userHome>"), stored);
        assertTrue(stored.contains("/home/new/Documents/"), stored);
        assertFalse(stored.contains("/home/other/Documents/"), stored);
    }
}
