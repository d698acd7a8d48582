/*
 * Shows how AgentPaths and CpsProperty turn system properties into settings and directories. Each
 * test sets properties through set(), which records the first original value for each key, and the
 * @AfterEach method restores those values. Several assertions build a new AgentPaths after
 * changing a property, while others reuse one instance. This shows that some paths are read on
 * each call rather than fixed when the object is built. The permission test relies on a POSIX file
 * system.
 */
package com.lorbetec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.service.CpsProperty;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentPathsTest {
    /**
     * Maps each touched key to its value before the test, with null meaning the key was unset.
     */
    private final Map<String, String> saved = new java.util.HashMap<>();

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        // putIfAbsent keeps the very first original value, so setting the same key twice still
        // restores what was there before the test.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @AfterEach
    void restore() {
        saved.forEach((k, v) -> {
            if (v == null) {
                // Keys that were unset before the test are cleared, not set to a value.
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    @Test
    void propertiesTakeTheirDefaultsUnlessASystemPropertyIsSet() {
        assertEquals(4, CpsProperty.EventBus.INIT_THREAD_COUNT.getValue());
        // The default is 60 seconds, and asking in MILLISECONDS converts it to 60,000.
        assertEquals(60_000, CpsProperty.EventBus.KEEP_ALIVE_SECONDS.getValue(TimeUnit.MILLISECONDS));
        // getMillis gives the 5-second default as 5,000.
        assertEquals(5_000, CpsProperty.ServiceExecutors.MSG_KEEP_ALIVE_SECONDS.getMillis());
        assertEquals(false, CpsProperty.HttpServer.DISABLED.getValue());
        set("eventBus-queueSize", "16");
        // CpsProperty.EventBus was already loaded above, so getting 16 here shows the property is
        // read at query time and not when the class loads.
        assertEquals(16, CpsProperty.EventBus.QUEUE_SIZE.getValue());

        AgentPaths paths = new AgentPaths();
        // With no override, bin and upgrade are relative paths.
        assertEquals(Path.of("bin"), paths.getBinDirectory());
        assertEquals(Path.of("upgrade"), paths.getUpgradeDirectory());
        set("c42.service.upgrade.path", tmp.resolve("up").toString());
        // The same AgentPaths instance picks up the new property, so the upgrade directory is
        // resolved on each call.
        assertEquals(tmp.resolve("up"), paths.getUpgradeDirectory());
    }

    @Test
    void linuxUserInstallPaths() throws IOException {
        Path home = Files.createDirectories(tmp.resolve("home"));
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("user.home", home.toString());
        set("c42.rootInstall", "false");
        AgentPaths paths = new AgentPaths();

        // The app data directory is the parent of the conf path, and log and cache sit beside conf
        // under it.
        assertEquals(tmp.resolve("app"), paths.getAppDataDirectory());
        assertEquals(tmp.resolve("app/conf"), paths.getConfDirectory());
        assertEquals(tmp.resolve("app/log"), paths.getLogDirectory());
        assertEquals(tmp.resolve("app/cache"), paths.getCacheDirectory());
        // The library directory and the identity file follow user.home, not the conf path.
        assertEquals(home.resolve(".lorbetec"), paths.getLibraryDirectory());
        assertEquals(home.resolve(".lorbetec/.identity"), paths.getIdentityFile());
        assertEquals(tmp.resolve("app/conf/import_key"), paths.getSecurityKeyImportFile());

        set("c42.common.data.folder", tmp.resolve("common").toString());
        AgentPaths common = new AgentPaths();
        // A common data folder moves log and upgrade there for a newly built AgentPaths.
        assertEquals(tmp.resolve("common/log"), common.getLogDirectory());
        assertEquals(tmp.resolve("common/upgrade"), common.getUpgradeDirectory());
    }

    @Test
    void defaultRestoreFolderIsTheFirstWritableCandidate() throws IOException {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        AgentPaths paths = new AgentPaths();
        Path home = Files.createDirectories(tmp.resolve("home"));
        // With no Desktop under home, home itself is chosen. The second candidate path does not
        // exist and is never picked here.
        assertEquals(home.toString(), paths.getDefaultRestoreFolder(home.toString(), tmp.resolve("none").toString()));
        Files.createDirectories(home.resolve("Desktop"));
        // Once home/Desktop exists it wins over home, so Desktop comes earlier in the candidate
        // order.
        assertEquals(home.resolve("Desktop").toString(),
                paths.getDefaultRestoreFolder(home.toString(), tmp.resolve("none").toString()));
        // When home does not exist, the result falls back to the app data directory, tmp/app.
        assertEquals(tmp.resolve("app").toString(),
                paths.getDefaultRestoreFolder(tmp.resolve("nohome").toString(), tmp.resolve("none").toString()));
    }

    @Test
    void ensureDirectoryCreatesItPrivateUnlessUnrestricted() throws IOException {
        AgentPaths paths = new AgentPaths();
        Path dir = tmp.resolve("a/b");
        // Intermediate directories are created too, and the new directory gets rwx------.
        paths.ensureDirectory(dir);
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));

        Path open = tmp.resolve("open");
        paths.ensureDirectory(open, true);
        Path plain = tmp.resolve("plain");
        plain.toFile().mkdir();
        // With true, the new directory gets the same permissions as a plain mkdir, which are set
        // by the process umask.
        assertEquals(Files.getPosixFilePermissions(plain), Files.getPosixFilePermissions(open));
    }
}
