/*
 * Starts and stops UniversalStorageService on an AgentPaths conf directory inside a temp folder to
 * check what it persists and what it does at start. The tests cover values surviving a restart and
 * not appearing as plain text in the files, recovery when the data cannot be opened with the given
 * key or the MANIFEST files are damaged, stored system properties and log levels being applied,
 * and the authority selector URL. start() blocks until the service runs and stop() until it has
 * ended; a test models a restart by calling them again on the same folder. set() and restore()
 * record system properties before their first change and put them back after each test.
 */
package com.renrilin.service.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.IProtectData;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniversalStorageServiceTest {
    /**
     * Shared by all tests; the wipe test opens data written with KEY_A using KEY_B.
     */
    private static final IProtectData KEY_A = new LevelDbObfuscator(new byte[32]);
    private static final IProtectData KEY_B = new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());

    private final Map<String, String> saved = new HashMap<>();
    private AgentPaths paths;

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        saved.putIfAbsent(key, System.getProperty(key));
        // Unlike the other test classes' helpers, a null value clears the property, so a test can
        // make sure a key starts unset.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @BeforeEach
    void paths() {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        // Built after the conf path is set, so each test gets its own udb folder under tmp.
        paths = new AgentPaths();
    }

    @AfterEach
    void restore() {
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    private UniversalStorageService start(IProtectData key) {
        // A new service on the same paths each call, so two starts with a stop between them read
        // the same files.
        UniversalStorageService udb = new UniversalStorageService(key, paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        return udb;
    }

    private static void stop(UniversalStorageService udb) {
        udb.stopAsync().awaitTerminated();
    }

    /**
     * Walks every regular file under conf/udb looking for the text's UTF-8 bytes; ISO-8859-1 maps
     * each byte to exactly one char, so String.contains matches raw byte sequences.
     */
    private boolean filesContain(String text) throws IOException {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        try (Stream<Path> files = Files.walk(paths.getConfDirectory().resolve("udb"))) {
            return files.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    String haystack = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                    return haystack.contains(new String(needle, StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // Rethrown unchecked because the anyMatch lambda cannot throw IOException.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    void propertySurvivesRestartAndIsStoredProtected() throws IOException {
        UniversalStorageService udb = start(KEY_A);
        assertTrue(udb.isAvailable());
        udb.setPropertyString("rest_sslWhitelist", "fingerprint-in-plain-text");
        stop(udb);
        // isAvailable() follows the lifecycle: true while running, false after stop.
        assertFalse(udb.isAvailable());

        // The property name can be found in the files but its value cannot, so only values are
        // stored in transformed form.
        assertTrue(filesContain("rest_sslWhitelist"));
        assertFalse(filesContain("fingerprint-in-plain-text"));

        udb = start(KEY_A);
        assertEquals(Optional.of("fingerprint-in-plain-text"), udb.getPropertyString("rest_sslWhitelist"));
        stop(udb);
    }

    @Test
    void aKeyThatNoLongerOpensTheDataWipesAndRecreatesTheStore() {
        UniversalStorageService udb = start(KEY_A);
        udb.setPropertyString("SERVICE_CONFIG", "<config/>");
        stop(udb);

        // Opening the KEY_A data with KEY_B does not fail: the service starts available, the old
        // entry is gone, and new writes persist under KEY_B.
        udb = start(KEY_B);
        assertTrue(udb.isAvailable());
        assertEquals(Optional.empty(), udb.getPropertyString("SERVICE_CONFIG"));
        udb.setPropertyString("SERVICE_CONFIG", "<config/>");
        stop(udb);

        udb = start(KEY_B);
        assertEquals(Optional.of("<config/>"), udb.getPropertyString("SERVICE_CONFIG"));
        stop(udb);
    }

    @Test
    void storedSystemPropertiesAndLogLevelsAreAppliedAtStart() {
        set("udbtest.setting", null);
        // The property was cleared just before, so a value seen later can only have come from the
        // store.
        UniversalStorageService udb = start(KEY_A);
        udb.setSystemProperty("udbtest.setting", "42");
        udb.setSystemProperty("com.udbtest.c42-log-level", "DEBUG");
        stop(udb);
        // Still unset after setSystemProperty() and stop(), so the value seen after the next start
        // was applied by start().
        assertEquals(null, System.getProperty("udbtest.setting"));

        udb = start(KEY_A);
        assertEquals("42", System.getProperty("udbtest.setting"));
        assertEquals("DEBUG", System.getProperty("com.udbtest.c42-log-level"));
        // The test expects a property whose name ends in c42-log-level to set that level on
        // loggers under the prefix before it, such as com.udbtest.Some.
        assertEquals(Level.DEBUG, LogManager.getLogger("com.udbtest.Some").getLevel());
        stop(udb);
        set("com.udbtest.c42-log-level", null);
    }

    @Test
    void authoritySelectorUrlDefaultsUnlessStored() {
        set("c42.devEnv", "false");
        UniversalStorageService udb = start(KEY_A);
        // With no stored deployment_authoritySelectorApiUrl and c42.devEnv false, the built-in URL
        // is returned.
        assertEquals("https://license-server.license-prod.vendor.example/api/authority", udb.getAuthoritySelectorApiUrl());
        // A stored value takes effect at once, without a restart.
        udb.setPropertyString("deployment_authoritySelectorApiUrl", "https://selector.test/api/authority");
        assertEquals("https://selector.test/api/authority", udb.getAuthoritySelectorApiUrl());
        stop(udb);
    }

    @Test
    void aDamagedDescriptorIsRepairedFromTheLog() throws IOException {
        UniversalStorageService udb = start(KEY_A);
        udb.setPropertyString("deployment-detectedUserHome", "/home/someone");
        stop(udb);
        // Only files whose names start with MANIFEST are overwritten, each with sixteen bytes; the
        // other store files stay as they were.
        try (Stream<Path> files = Files.list(paths.getConfDirectory().resolve("udb"))) {
            // The cast turns the stream's iterator method into an Iterable, so a plain for loop
            // can make the checked Files.write call.
            for (Path manifest : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("MANIFEST"))::iterator) {
                Files.write(manifest, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
            }
        }

        udb = start(KEY_A);
        // The value survives, so start() rebuilds the store from the remaining files instead of
        // wiping it.
        assertEquals(Optional.of("/home/someone"), udb.getPropertyString("deployment-detectedUserHome"));
        stop(udb);
    }
}
