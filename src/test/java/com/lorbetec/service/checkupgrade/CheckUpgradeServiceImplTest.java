/*
 * Runs the upgrade check of CheckUpgradeServiceImpl against the HTTP server of AuthorityStandIn,
 * and lets the patch download for real into a temp upgrade directory. setUp starts storage and the
 * model service, offers a patch file, and points the website host at the local port. It wires the
 * service with dynamic-proxy versions of the config, clock and settings. The clock reads the
 * mutable now field on each call, so tests move time by reassigning it. checkAndDownload drives
 * two runOneIteration calls around the asynchronous download, so a check's result is handled on
 * the following tick.
 */
package com.lorbetec.service.checkupgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.ixlatra.common.CPVersionService;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.UpgradeStateRepository;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.time.ITimeService;
import com.renrilin.utils.SystemPropertiesService;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The upgrade check against the authority stand-in's HTTP side, with the real download into the upgrade directory.
 */
class CheckUpgradeServiceImplTest {
    private final Map<String, String> saved = new HashMap<>();
    private final AuthorityStandIn authority = new AuthorityStandIn(null, false);
    private final byte[] patchBytes = "the 1.1.0 patch".getBytes();
    /**
     * Read by the clock proxy on every getNow call, so reassigning it moves the service's time.
     */
    private Instant now = Instant.now();
    private UniversalStorageService udb;
    private ServiceModelService model;
    private AuthorityRestRequesterProvider requesters;
    private DownloadManager downloads;
    private UpgradeStateRepository upgradeState;
    private CheckUpgradeServiceImpl service;
    /**
     * The served patch file; the digest test rewrites it after it has been offered.
     */
    private Path patch;

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        // Only the first original value per key is saved, so tearDown restores the state from
        // before the test.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, java.util.function.Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> answers.get(method.getName()).apply(args));
    }

    @BeforeEach
    void setUp() throws Exception {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("c42.service.upgrade.path", tmp.resolve("upgrade").toString());
        final AgentPaths paths = new AgentPaths();
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        // The model service gets the already started storage instance from the injector and must
        // start after it.
        model = Guice.createInjector(b -> b.bind(UniversalStorageService.class).toInstance(udb)).getInstance(ServiceModelService.class);
        model.startAsync().awaitRunning();

        patch = Files.write(tmp.resolve("served.patch"), patchBytes);
        authority.offerUpgrade("1.1.0", patch);
        // Port 0 makes the server choose a free port, which is returned and used for the website
        // host below.
        final int httpPort = authority.startHttp("127.0.0.1", 0);

        final ServiceConfig config = new ServiceConfig(null, paths.getConfDirectory(), "LorbeTec");
        config.servicePeer.centralConfig.websiteHost.setValue("http://127.0.0.1:" + httpPort);
        // The config proxy answers only getConfig, with the config whose website host points at
        // the local server.
        requesters = new AuthorityRestRequesterProvider(fake(IServiceConfig.class, Map.of("getConfig", a -> config)),
            new RestRequesterBuilderFactory());
        upgradeState = new UpgradeStateRepository(udb);
        downloads = new DownloadManager(paths, new AgentFileUtilityService(), upgradeState);
        final ITimeService clock = fake(ITimeService.class, Map.of("getNow", a -> Date.from(now)));
        final ISettingsManager settings = fake(ISettingsManager.class,
            Map.of("getGeneralSetting", a -> ((SettingDefinition<?>) a[0]).getDefaultValue()));
        service = new CheckUpgradeServiceImpl(new CPVersionService(), new OsInfoUtil(), requesters, new SystemPropertiesService(),
            upgradeState, downloads, model, clock, settings);
    }

    @AfterEach
    void tearDown() {
        authority.stop();
        // The model is stopped before the storage it was built on.
        model.stopAsync().awaitTerminated();
        udb.stopAsync().awaitTerminated();
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    /** A tick, then ticks until the download has ended and its result is handled. */
    private void checkAndDownload() throws InterruptedException {
        // The first tick checks and starts the download in the background; the loop polls every 20
        // ms until the download manager reports it has stopped, and the second tick handles the
        // result.
        service.runOneIteration();
        do {
            Thread.sleep(20);
        } while (!downloads.isStopped());
        service.runOneIteration();
    }

    @Test
    void anOlderAgentDownloadsTheOfferedPatchAndWaitsForTheNextCheck() throws Exception {
        final AgentUpgradeResponseData noToken = service.dryRun();
        assertTrue(noToken.getError());
        // Without an access token no request is made and a local error is returned.
        assertEquals("LocalError", noToken.getState());
        assertEquals("Missing access token, try again later", noToken.getReason());

        requesters.setAuthToken("session-token");
        final AgentUpgradeResponseData dry = service.dryRun();
        assertTrue(dry.isUpgrade());
        assertEquals("1.1.0", dry.getVersion().getId());
        assertEquals(AuthorityStandIn.UPGRADE_CHECK_FREQUENCY_IN_MINUTES, dry.getFrequencyInMinutes());
        // A dry run contacts the server but records no check and writes no file.
        assertNull(service.status().getLastCheck(), "a dry run records no check");
        assertFalse(service.status().isWaitingToCheck());
        assertFalse(Files.exists(tmp.resolve("upgrade/1.1.0.patch")), "a dry run downloads nothing");

        checkAndDownload();
        assertTrue(downloads.getLastDownloadResult());
        // The downloaded file is named after the offered version and must be byte-identical to the
        // served patch.
        assertArrayEquals(patchBytes, Files.readAllBytes(tmp.resolve("upgrade/1.1.0.patch")));
        assertNull(upgradeState.getFailure());

        final CheckUpgradeService.Status status = service.status();
        assertTrue(status.isWaitingToCheck());
        // After a successful check the service waits for the next one; either form is accepted
        // because the remaining time may be a few seconds under the hour.
        assertTrue(status.getNextCheck().matches("in (59m \\d+s|1h)"), status.getNextCheck());
        assertTrue(status.getLastCheck().getTime().matches("(\\d+s ago|now)"), status.getLastCheck().getTime());
        assertEquals(1000000L, status.getLastCheck().getRequest().getVersion().getLongForm());

        now = now.plus(Duration.ofMinutes(59));
        assertTrue(service.status().isWaitingToCheck());
        now = now.plus(Duration.ofMinutes(2));
        // Starting from the check, 59 minutes is still too early and 61 minutes makes the check
        // due.
        assertFalse(service.status().isWaitingToCheck(), "due once frequencyInMinutes have passed");
    }

    @Test
    void aPatchThatDoesNotMatchItsDigestFailsTheDownloadAndIsReportedAtTheNextCheck() throws Exception {
        requesters.setAuthToken("session-token");
        // Rewriting the file after offerUpgrade makes the served bytes disagree with the digest
        // the check reports.
        Files.write(patch, "tampered".getBytes());

        checkAndDownload();
        assertFalse(downloads.getLastDownloadResult());
        // A failed download leaves no file in the upgrade directory.
        assertFalse(Files.exists(tmp.resolve("upgrade/1.1.0.patch")));
        assertTrue(upgradeState.getFailure().endsWith("digest mismatch"), upgradeState.getFailure());

        final String failure = upgradeState.getFailure();
        // Moving the clock 61 minutes makes the next check due, and that check request carries the
        // stored failure reason.
        now = now.plus(Duration.ofMinutes(61));
        checkAndDownload();
        assertEquals(failure, service.status().getLastCheck().getRequest().getProperties().getLastUpgradeFailureReason());
    }
}
