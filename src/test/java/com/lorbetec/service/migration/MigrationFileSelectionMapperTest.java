/*
 * Runs migrateFileSelections on one backup set holding Windows paths. The settings report the
 * source user home, and the clock gives a fixed date. The test checks that the set's selection is
 * rewritten onto this device's home, and that a new locked set keeps the original paths for the
 * same destination. The fixture supplies the config, the paths and an IServiceConfig whose calls
 * are recorded.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorbetec.service.restore.RestoreLocationSettingKeys;
import com.lorbetec.service.userhome.UserHomeService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.os.ICPNative;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.time.ITimeService;
import com.renrilin.utils.SystemPropertiesService;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The source device's selections, from Windows, mapped onto this Linux device's user home. */
class MigrationFileSelectionMapperTest {
    private MigrationFixture fixture;

    @TempDir
    java.nio.file.Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new MigrationFixture(tmp);
    }

    @AfterEach
    void tearDown() {
        fixture.close();
    }

    /**
     * Lists every path of the set sorted, so the asserts do not depend on PathSet order. The
     * migration set's list below shows that a path added with false appears here too.
     */
    private static List<String> selected(PathSet set) {
        return set.getAllSelectedPaths().stream().map(Path::getSafePath).sorted().toList();
    }

    @Test
    void selectionsMoveIntoThisHomeAndTheOriginalsAreKeptInALockedMigrationSet() {
        BackupSetConfig set = new BackupSetConfig();
        PathSet paths = new PathSet();
        // One folder under the source home, an excluded file inside it, and a folder on another
        // drive outside the home.
        paths.addPath(new PathV3("C:/Users/ann/Documents", true));
        paths.addPath(new PathV3("C:/Users/ann/Documents/desktop.ini", false));
        paths.addPath(new PathV3("D:/Projects", true));
        set.backupPaths.pathSet.setValue(paths);
        set.destinations.add(new DestinationConfig(11L));
        fixture.config.serviceBackup.backup.backupSets.put(1L, set);
        // SOURCE_USER_HOME is matched by identity; every other setting answers its definition's
        // default.
        ISettingsManager settings = (ISettingsManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISettingsManager.class},
                (proxy, method, args) -> args[0] == RestoreLocationSettingKeys.SOURCE_USER_HOME ? "C:/Users/ann"
                        : ((SettingDefinition<?>) args[0]).getDefaultValue());
        // Every clock method answers the same LocalDate, so the mapper must only ask the clock for
        // a date.
        ITimeService clock = MigrationFixture.fake(ITimeService.class, name -> LocalDate.of(2023, 11, 14));
        UserHomeService userHomes = new UserHomeService(fixture.serviceConfig, new SystemPropertiesService(), fixture.paths,
                MigrationFixture.fake(ICPNative.class, name -> null), fixture.udb);

        // Migration guid "g1" ends up in the marker path checked below.
        MigrationFileSelectionMapper.Result result =
                new MigrationFileSelectionMapper(fixture.serviceConfig, settings, userHomes, clock).migrateFileSelections("g1");

        String home = tmp.resolve("home").toString();
        // The whole Result is compared with equals, and the name embeds the clock's date.
        assertEquals(new MigrationFileSelectionMapper.Result(true, 1, 3, "Migration 2023-11-14"), result);
        // The Documents folder under the source home maps to home/Documents. D:/Projects lies
        // outside the home, so it goes under home/Desktop/restored-files with the drive letter as
        // a folder (D/Projects). The restored-files folder is itself selected. The excluded file
        // is not among the rewritten selections.
        assertEquals(List.of(home + "/Desktop/restored-files", home + "/Desktop/restored-files/D/Projects", home + "/Documents"),
                selected(set.backupPaths.pathSet.getValue()));
        // The new set takes id 2, the next free after 1, and keeps the original Windows paths
        // unchanged, the excluded file included.
        BackupSetConfig migration = fixture.config.serviceBackup.backup.backupSets.get(2L);
        assertEquals("Migration 2023-11-14", migration.name.getValue());
        assertEquals(List.of("C:/Users/ann/Documents", "C:/Users/ann/Documents/desktop.ini", "D:/Projects"),
                selected(migration.backupPaths.pathSet.getValue()));
        assertEquals(Set.of(11L), migration.destinations.keySet());
        // Name, paths and destinations are all locked, so the copy cannot be edited.
        assertTrue(migration.backupPaths.pathSet.isLocked() && migration.name.isLocked() && migration.destinations.isLocked());
        // The set's agent-managed paths hold one marker folder named after the migration guid.
        assertEquals(List.of("/.cpg-migration-marker/g1"), selected(migration.backupPaths.agentManagedPathSet.getValue()));
        // The rewrite saves through exactly one IServiceConfig call, the lock-override save, and
        // makes no other calls.
        assertEquals(List.of("saveConfigWithPathSetLockOverride"), fixture.configCalls);
    }
}
