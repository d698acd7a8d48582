/*
 * Drives ServiceConfigService against a started UniversalStorageService in a temporary folder to
 * check how the service config is layered, saved and reloaded. Before each test, install() points
 * c42.app.conf.path into tmp, copies default.service.xml into the conf directory, writes a config=
 * custom file and starts the store; restore() stops the store and puts the properties back. The
 * last two constructor arguments are the appLogWrites and shutdowns counters, so a test can see
 * whether the service called them. stored() parses what the service saved under SERVICE_CONFIG, so
 * a test can compare the in-memory config with the persisted one.
 */
package com.renrilin.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.config.ConfigProperties;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceConfigServiceTest {
    /**
     * Pre-test value of each system property set() changed; a null value means the property was
     * unset and restore() clears it.
     */
    private final Map<String, String> saved = new HashMap<>();
    private final AtomicInteger shutdowns = new AtomicInteger();
    private final AtomicInteger appLogWrites = new AtomicInteger();
    private AgentPaths paths;
    private UniversalStorageService udb;
    private Path customFile;

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        // putIfAbsent keeps the first, pre-test value when a key is set twice, so restore() puts
        // back what was there before the test.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @BeforeEach
    void install() throws IOException {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("c42.devEnv", "false");
        // Built after the properties above are set so that its conf directory lies inside tmp.
        paths = new AgentPaths();
        Files.createDirectories(paths.getConfDirectory());
        // The default layer comes from the test classpath; aFailedFirstLoadIsRetriedByTheNextCall
        // moves this copy aside to make a load fail.
        try (InputStream in = getClass().getResourceAsStream("/conf/default.service.xml")) {
            Files.copy(in, paths.getConfDirectory().resolve("default.service.xml"));
        }
        customFile = tmp.resolve("custom.xml");
        // The custom layer starts at orgType BUSINESS and configDateMs 1000, so the first test's
        // 1001 is this date plus one save.
        writeCustom("<orgType>BUSINESS</orgType><configDateMs>1000</configDateMs>");
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        // Blocks until the store runs, because getConfig() reads it and saveConfig() writes it.
        udb.startAsync().awaitRunning();
    }

    @AfterEach
    void restore() {
        // The store is stopped before the properties are restored, the reverse of install().
        udb.stopAsync().awaitTerminated();
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    /** A custom config= file; it puts the cache and archives in the test folder. */
    private void writeCustom(String settings) throws IOException {
        // Whatever settings are passed, the cache and manifest paths stay under tmp; the settings
        // are placed before serviceBackup inside the config element.
        Files.writeString(customFile, "<config>" + settings + "<serviceBackup><backup>"
            + "<cachePath>" + tmp.resolve("cache") + "</cachePath><manifestPath>" + tmp.resolve("archives") + "</manifestPath>"
            + "</backup></serviceBackup></config>");
    }

    private ServiceConfigService service() {
        // Each call builds a new service over the same store and files, so a second call models an
        // agent restart; config= names customFile as a program argument.
        return new ServiceConfigService(new ServiceConfigService.ServiceConfigSupplier(paths), new ConfigUpdater(null, null), udb,
            paths, new EventBus(), new ServiceArguments(new String[] { "config=" + customFile }), new FileUtilityService(),
            appLogWrites::incrementAndGet, shutdowns::incrementAndGet);
    }

    private ServiceConfig stored() throws Exception {
        ServiceConfig config = new ServiceConfig(null, paths.getConfDirectory(), "test");
        // orElseThrow makes the test fail if the service saved nothing under SERVICE_CONFIG.
        config.fromXml(udb.getPropertyString("SERVICE_CONFIG").orElseThrow(), new ConfigProperties.Builder().buildLoadFromDisk(true));
        return config;
    }

    @Test
    void loadsDefaultThenCustomThenStoredAndSavesWithABumpedDate() throws Exception {
        // Seeded before the service exists, so the first getConfig() has to merge it over the
        // custom and default layers.
        udb.setPropertyString("SERVICE_CONFIG", "<config><orgType>ENTERPRISE</orgType></config>");
        ServiceConfigService scs = service();
        ServiceConfig config = scs.getConfig();

        assertEquals(OrgType.ENTERPRISE, config.orgType.get());                                  // stored over custom
        // The loaded manifestPath gains a trailing slash.
        assertEquals(tmp.resolve("archives") + "/", config.serviceBackup.backup.manifestPath.getValue()); // custom over default
        assertEquals(1, config.serviceBackup.backup.backupSets.size());                          // default only
        // Loading creates the cache folder and adds it, with a trailing slash, to the system
        // exclude patterns.
        assertTrue(Files.isDirectory(tmp.resolve("cache")));
        assertTrue(config.serviceBackup.backup.systemExcludes.getValue().getPatterns().contains(tmp.resolve("cache") + "/"));
        // A blank authority address counts as a change, so the first load already saved once.
        assertEquals(1001L, config.configDateMs.getValue());
        // The same date in the store shows that the save during the first load reached it.
        assertEquals(1001L, stored().configDateMs.getValue());

        // Counted from here, so only the saveConfig() below is measured.
        int writes = appLogWrites.get();
        config.servicePeer.remotePACFileUrl.setValue("http://pac.test/proxy.pac");
        // Each save raises configDateMs by one: 1001 becomes 1002, both in memory and in the
        // store, and the appLogWrites callback runs once.
        scs.saveConfig();
        assertEquals(1002L, config.configDateMs.getValue());
        assertEquals(1002L, stored().configDateMs.getValue());
        assertEquals(writes + 1, appLogWrites.get());

        // After a restart the saved PAC URL and the seeded ENTERPRISE orgType are both still
        // loaded.
        ServiceConfig restarted = service().getConfig();
        assertEquals("http://pac.test/proxy.pac", restarted.servicePeer.remotePACFileUrl.getValue());
        assertEquals(OrgType.ENTERPRISE, restarted.orgType.get());

        // A setting added to the config= file after the first run is not hidden by the stored copy.
        writeCustom("<servicePeer><centralConfig><websiteHost>http://rest.test</websiteHost></centralConfig></servicePeer>");
        restarted = service().getConfig();
        assertEquals("http://rest.test", restarted.servicePeer.centralConfig.websiteHost.getValue());
        // The PAC URL, which only the stored copy holds, survives the reload beside the new custom
        // setting.
        assertEquals("http://pac.test/proxy.pac", restarted.servicePeer.remotePACFileUrl.getValue());
        // None of these loads called the shutdown callback.
        assertEquals(0, shutdowns.get());
    }

    @Test
    void deauthorizeResetsTheConfigKeepingUserHomeAuthorityAndProxy() throws Exception {
        ServiceConfigService scs = service();
        ServiceConfig config = scs.getConfig();
        config.userHome.setValue("/home/someone");
        // Locked as well as set, so the lock flag must also carry over through deauthorize().
        config.userHome.setLocked(true);
        // Carries a registration key; after deauthorize() only the address and port are expected
        // to remain.
        AuthorityLocation authority = new AuthorityLocation("authority.test", 4282, false, "REG-KEY", null);
        config.servicePeer.authority.setValue(authority);
        config.servicePeer.useProxy.setValue(true);
        config.servicePeer.remotePACFileUrl.setValue("http://pac.test/proxy.pac");
        // The WELCOME hint and autoLogin are settings that deauthorize() is expected to reset.
        config.helpNovice.add(HelpNovice.WELCOME);
        config.serviceUI.autoLogin.setValue(true);
        // Saved first, so the store holds the values that deauthorize() has to replace.
        scs.saveConfig();

        // Replaces the service's config object, as assertNotSame shows, and saves the reset copy,
        // as stored() shows.
        scs.deauthorize();

        ServiceConfig fresh = scs.getConfig();
        assertNotSame(config, fresh);
        assertEquals("/home/someone", fresh.userHome.getValue());
        assertTrue(fresh.userHome.isLocked());
        assertEquals("authority.test:4282", fresh.servicePeer.authority.getValue().getFullAddress());
        // The registration key is dropped while the address and port are kept.
        assertNull(fresh.servicePeer.authority.getValue().getRegistrationKey());
        assertTrue(fresh.servicePeer.useProxy.getValue());
        assertEquals("http://pac.test/proxy.pac", fresh.servicePeer.remotePACFileUrl.getValue());
        assertFalse(fresh.helpNovice.is(HelpNovice.WELCOME));
        assertFalse(fresh.serviceUI.autoLogin.getValue());
        assertFalse(stored().helpNovice.is(HelpNovice.WELCOME));
        assertEquals("/home/someone", stored().userHome.getValue());
    }

    @Test
    void anUnknownOrgTypeShutsTheAgentDown() throws IOException {
        // NO_SUCH_TYPE names no OrgType constant.
        writeCustom("<orgType>NO_SUCH_TYPE</orgType>");
        // Called outside assertThrows, so getConfig() must return normally; the expected effect is
        // a single call to the shutdown callback.
        service().getConfig();
        assertEquals(1, shutdowns.get());
    }

    @Test
    void aFailedFirstLoadIsRetriedByTheNextCall() throws IOException {
        Path defaultFile = paths.getConfDirectory().resolve("default.service.xml");
        // With the default file moved away, the first getConfig() throws DebugRuntimeException.
        Path aside = Files.move(defaultFile, tmp.resolve("aside.xml"));
        ServiceConfigService scs = service();
        assertThrows(DebugRuntimeException.class, scs::getConfig);

        // With the file back, the same instance loads on its next call, so a failed load leaves no
        // partly built config cached; one backup set shows that the default layer was read.
        Files.move(aside, defaultFile);
        assertEquals(OrgType.BUSINESS, scs.getConfig().orgType.get());
        assertEquals(1, scs.getConfig().serviceBackup.backup.backupSets.size());
    }
}
