/*
 * Runs one whole device migration against the authority over its real peer and HTTP sides. setUp
 * builds storage, the service model, a BackupController holding three backup sets and a
 * DeviceMigrationService wired to them. It must run in that order, because each service is handed
 * the ones already started. takeOver then completes a migration under the old guid. The test
 * checks what startDeviceMigration leaves in storage, the config, the authority's target metadata,
 * the archive preservation end and the restore queue. It then posts RestoreStartedServiceEvent to
 * check that a started restore is reported only with a REST token, is retried until it lands, and
 * is recorded once.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersionService;
import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.event.RestoreStartedServiceEvent;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.RestorePriority;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.lorbetec.service.userhome.UserHomeService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.restore.ClientRestoreSubType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.os.ICPNative;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.retry.AsyncRetryExecutor;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.time.ITimeService;
import com.renrilin.utils.SystemPropertiesService;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A migration onto this device, as the authority stand-in completes it: the post-migration chain and the record of
 * each started migration restore at the authority.
 */
class DeviceMigrationServiceTest {
    /**
     * OLD is the guid this device logs in under after the takeover, and it is passed as the string
     * "100" to flagForAuthorizedMigration. NEW is the guid of the device that asks for the
     * migration.
     */
    private static final long OLD = 100L;
    private static final long NEW = 200L;
    /**
     * Fixed instant returned by the clock's getNow. The stored migration timestamp and the
     * preservation end are both checked against it.
     */
    private static final Date NOW = new Date(1_700_000_000_000L);

    private MigrationFixture fixture;
    private AuthorizedStorageService storage;
    private ServiceModelService model;
    /**
     * Queue the BackupController puts migration restores into; the test reads it through list and
     * getPriority.
     */
    private final RestoreJobQueue restores = new RestoreJobQueue();
    private BackupController backup;
    /**
     * Collects every value passed to the overridden setMigrationArchivePreservationEndTimestamp.
     * It is a thread-safe list because values are added by whatever thread calls the override and
     * read on the test thread.
     */
    private final List<Long> preservationEnds = new java.util.concurrent.CopyOnWriteArrayList<>();
    private AuthorityRestRequesterProvider requesters;
    private DeviceMigrationService migrations;
    /**
     * REST token of the old guid after the takeover, kept so it can be put back after the test
     * clears it.
     */
    private String token;

    @TempDir
    Path tmp;

    /** Retries come within 50 ms instead of seconds. */
    private static final class QuickRetries extends ScheduledThreadPoolExecutor {
        QuickRetries() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return super.schedule(command, Math.min(unit.toMillis(delay), 50), TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()).apply(args));
    }

    /**
     * Builds a backup set whose listed paths are all included, with a single destination. setUp
     * uses it so that two sets share destination 11.
     */
    private static BackupSetConfig set(long destination, String... selected) {
        BackupSetConfig set = new BackupSetConfig();
        PathSet paths = new PathSet();
        for (String path : selected) {
            paths.addPath(new PathV3(path, true));
        }
        set.backupPaths.pathSet.setValue(paths);
        set.destinations.add(new DestinationConfig(destination));
        return set;
    }

    @BeforeEach
    void setUp() throws Exception {
        fixture = new MigrationFixture(tmp);
        storage = new AuthorizedStorageService(new LevelDbObfuscator(new byte[32]), fixture.paths,
                new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        storage.startAsync().awaitRunning();
        // The service model gets the fixture's udb, so it shares one store with the rest of the
        // fixture.
        model = Guice.createInjector(b -> b.bind(UniversalStorageService.class).toInstance(fixture.udb)).getInstance(ServiceModelService.class);
        model.startAsync().awaitRunning();
        // The service model reports this device under the old guid, which the migration service is
        // expected to carry on.
        model.getSocialNetworkModel().setMyComputer(new Computer(OLD, "pc-200", null, "127.0.0.1", 0, null));

        // Sets 1 and 2 both go to destination 11, and set 2's Documents path lies inside set 1's
        // home path. Set 3 alone goes to destination 12. The test later expects one restore per
        // destination, with the nested path folded into its parent.
        fixture.config.serviceBackup.backup.backupSets.put(1L, set(11L, "/home/ann"));
        fixture.config.serviceBackup.backup.backupSets.put(2L, set(11L, "/home/ann/Documents", "/srv/shared"));
        fixture.config.serviceBackup.backup.backupSets.put(3L, set(12L, "/data"));
        // Records each preservation end instead of running the controller's own handling, so the
        // value can be asserted.
        backup = new BackupController(fixture.config, restores, model) {
            @Override
            public void setMigrationArchivePreservationEndTimestamp(long endTimestamp) {
                preservationEnds.add(endTimestamp);
            }
        };
        // The identity answers only getUserId (1) and getGuid (OLD); any other call on it fails.
        backup.setUp(fake(IBackupIdentity.class, Map.of("getUserId", a -> 1, "getGuid", a -> OLD)), null);
        backup.start();
        // BackupService gets only the IServiceConfig binding and is then handed the controller
        // built above.
        BackupService backupService = Guice.createInjector(b -> b.bind(IServiceConfig.class).toInstance(fixture.serviceConfig))
                .getInstance(BackupService.class);
        backupService.setBackupController(backup);

        // The provider the migration service uses; it holds no token until takeOver sets one.
        requesters = new AuthorityRestRequesterProvider(fixture.serviceConfig, new RestRequesterBuilderFactory());
        // Every general setting comes back as its definition's default value.
        ISettingsManager settings = fake(ISettingsManager.class,
                Map.of("getGeneralSetting", a -> ((SettingDefinition<?>) a[0]).getDefaultValue()));
        // The clock answers getNow, getCurrentDate and getCurrentTime with fixed values; any other
        // method fails.
        ITimeService clock = fake(ITimeService.class, Map.of("getNow", a -> NOW,
                "getCurrentDate", a -> LocalDate.of(2023, 11, 14), "getCurrentTime", a -> LocalDateTime.of(2023, 11, 14, 22, 13)));
        // ICPNative answers null to every call, so no console user home is found and the home
        // comes from the user.home property.
        UserHomeService userHomes = new UserHomeService(fixture.serviceConfig, new SystemPropertiesService(), fixture.paths,
                MigrationFixture.fake(ICPNative.class, name -> null), fixture.udb);
        // Retries go through QuickRetries, so a failed authority call is tried again within 50 ms.
        // The mapper gets the same settings, user homes and clock as the service.
        migrations = new DeviceMigrationService(new EventBus(), settings, storage, backupService, clock, model, requesters,
                new AsyncRetryExecutor(new QuickRetries()), new OsInfoUtil(), new CPVersionService(), new SystemPropertiesService(),
                userHomes, new MigrationFileSelectionMapper(fixture.serviceConfig, settings, userHomes, clock));
        // Started last, once everything it is handed is running.
        migrations.startAsync().awaitRunning();
    }

    @AfterEach
    void tearDown() {
        // The migration service stops first and the fixture closes last, because the fixture owns
        // the udb and the authority the services use.
        migrations.stopAsync().awaitTerminated();
        storage.stopAsync().awaitTerminated();
        model.stopAsync().awaitTerminated();
        fixture.close();
    }

    /** The new device flags the old one and logs in under its guid with the migration; returns the migration guid. */
    private String takeOver() {
        // Registers the test user and logs the old guid in once, so the authority knows it before
        // it is flagged; the token returned is not used.
        fixture.token(OLD, true);
        // A separate provider carries the new device's token, so the shared requesters stay
        // untouched until the takeover succeeds.
        AuthorityRestRequesterProvider asNew = new AuthorityRestRequesterProvider(fixture.serviceConfig, new RestRequesterBuilderFactory());
        asNew.setAuthToken(fixture.token(NEW, false));
        String migration = new DeviceMigrationAuthorizedClient(asNew).flagForAuthorizedMigration("100");
        // Logging in under the old guid with the migration guid completes the migration. The
        // answer must echo that guid and carries the new REST token.
        CPCLoginResponseMessage tookOver = fixture.login(OLD, false, migration);
        assertEquals(migration, tookOver.getDeviceMigrationGuid());
        token = tookOver.getProperty(AuthorityStandIn.REST_TOKEN_PROPERTY);
        // From here on, the migration service's REST calls carry the old guid's token.
        requesters.setAuthToken(token);
        return migration;
    }

    @Test
    void aMigrationRunsThePostMigrationChainAndRecordsEachStartedRestoreOnce() throws Exception {
        String migration = takeOver();

        // The asserts run right after this call, so the chain is expected to be finished when it
        // returns.
        migrations.startDeviceMigration(migration);

        assertEquals(migration, storage.getPropertyString("device_migration_guid").orElseThrow());
        assertEquals(NOW.getTime(), storage.getPropertyLong("device_migration_timestamp").orElseThrow());
        // The fixture set user.home to tmp/home, and with no console user home that path becomes
        // the config's user home.
        String home = tmp.resolve("home").toString();
        assertEquals(home, fixture.config.userHome.getValue());
        Map<String, Object> metadata = fixture.authority.getMigrationTargetMetadata(migration);
        assertEquals(home, metadata.get("userHomePath"));
        assertEquals("USER", metadata.get("installType"));
        // Only the last recorded end is checked: NOW plus 30 days, that is NOW.getTime() + 30 ×
        // 86,400,000 = NOW.getTime() + 2,592,000,000 ms.
        assertEquals(NOW.getTime() + Duration.ofDays(30).toMillis(), preservationEnds.get(preservationEnds.size() - 1));

        List<RestoreJob> jobs = restores.list();
        // One job per destination, in order 11 then 12. The first job's top-level paths hold set
        // 1's home path and set 2's other path; set 2's Documents path is already covered by the
        // home path.
        assertEquals(List.of(11L, 12L), jobs.stream().map(RestoreJob::getTargetId).toList());
        assertEquals(List.of("/home/ann", "/srv/shared"), jobs.get(0).getAllTopLevelPaths().stream().map(p -> p.getSafePath()).toList());
        for (RestoreJob job : jobs) {
            assertEquals(RestorePriority.LOW, restores.getPriority(job.getRestoreId()));
            assertEquals(ClientRestoreSubType.DEVICE_MIGRATION, job.getClientRestoreSubType());
        }

        // Without a token the authority refuses the report, so the two posts below can only leave
        // pending retries.
        requesters.setAuthToken(null);
        // A separate bus with the migration service registered delivers the events straight to its
        // subscriber methods.
        EventBus bus = new EventBus();
        bus.register(migrations);
        bus.post(new RestoreStartedServiceEvent(jobs.get(0)));
        bus.post(new RestoreStartedServiceEvent(jobs.get(0)));
        // 300 ms allows several 50 ms retry rounds, and the authority must still have nothing.
        Thread.sleep(300);
        assertEquals(List.of(), fixture.authority.getMigrationRestores(migration));
        requesters.setAuthToken(token);
        // Once the token is back, a pending retry should record the restore; this polls up to 100
        // × 50 ms = 5 s for it.
        for (int i = 0; i < 100 && fixture.authority.getMigrationRestores(migration).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // A third post of the same job after it is recorded must not add a second entry. After
        // three posts the authority holds exactly one restore id.
        bus.post(new RestoreStartedServiceEvent(jobs.get(0)));
        Thread.sleep(300);
        assertEquals(List.of(jobs.get(0).getRestoreId()), fixture.authority.getMigrationRestores(migration));
        // The mapper's selection rewrite must have saved the config through the lock-override
        // call.
        assertTrue(fixture.configCalls.contains("saveConfigWithPathSetLockOverride"), fixture.configCalls.toString());
    }
}
