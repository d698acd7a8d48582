/*
 * Shares one fixture between two kinds of checks: an end-to-end start of CPService with a
 * deploy.properties user script and an AuthorityStandIn, and direct calls to UserScriptExecutor
 * with inline scripts. The executor writes its scripts through a FilesUtilityService subclass that
 * records each temp file it creates, so a test can check afterwards that those files were deleted.
 * set() records each system property's value before its first change, and restore() puts them all
 * back after every test.
 */
package com.renrilin.service.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.service.storage.UniversalStorageService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment's user script on Linux: run by DeploymentService as the agent starts it, its results handed on to
 * the UDB, the model and the config, and the agent registered with them against the authority stand-in; and the
 * script rules of UserScriptExecutor.
 */
@EnabledOnOs(OS.LINUX)
class DeploymentServiceTest {
    private final Map<String, String> saved = new HashMap<>();
    /** Remembers the script files the executor writes. */
    private final List<Path> scriptFiles = new ArrayList<>();
    /**
     * Delegates to the real implementation and only records the path, so running a script is
     * unaffected.
     */
    private final FilesUtilityService files = new FilesUtilityService() {
        @Override
        public Path createTempFile(String prefix, String suffix) throws IOException {
            final Path file = super.createTempFile(prefix, suffix);
            scriptFiles.add(file);
            return file;
        }
    };
    private final UserScriptExecutor executor = new UserScriptExecutor(files);

    @TempDir
    Path tmp;

    private void set(String key, String value) {
        // putIfAbsent keeps the pre-test value when a key is set more than once; null means it was
        // unset and restore() clears it.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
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

    @Test
    void theDetectedUserIsHandedOnAndRegisteredAtOnce() throws Exception {
        final AuthorityStandIn authority = new AuthorityStandIn("salt", false);
        // Started before the custom config is written, because that file has to name the port it
        // returns.
        final int port = authority.start("127.0.0.1", 0);
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        set("c42.rootInstall", "false");
        set("httpServer-disabled", "true");
        // Made by hand because deploy.properties has to exist before the app starts.
        Files.createDirectories(tmp.resolve("app/conf"));
        // In the properties text, each backslash-n becomes a newline in the script and a backslash
        // at the end of a line continues the value, giving four script lines: a sleep and three
        // echoes.
        Files.writeString(tmp.resolve("app/conf/deploy.properties"), "userScript.linux=sleep 4\\n\\\n"
            + "echo AGENT_USERNAME=alice@example.com\\n\\\n"
            + "echo AGENT_USER_HOME=/home/alice\\n\\\n"
            + "echo AGENT_ORG_REG_KEY=ORG-KEY-1\n");
        // Names the authority at the chosen port with a password and keeps the cache and archives
        // under tmp.
        final Path custom = Files.writeString(tmp.resolve("custom.xml"), "<config><servicePeer><authority address=\"127.0.0.1\" port=\""
            + port + "\" password=\"secret-pass-1\"/></servicePeer><serviceBackup><backup><cachePath>" + tmp.resolve("cache")
            + "</cachePath><manifestPath>" + tmp.resolve("archives") + "</manifestPath></backup></serviceBackup></config>");
        final CPService app = new CPService(new String[] { "config=" + custom });
        try {
            app.start(); // its own login attempt finds no username yet: the script ends later
            // Polls up to 100 times at 100 ms, about ten seconds in all, for the model to report
            // itself authenticated.
            for (int i = 0; i < 100 && !app.getModel().isAuthenticated(); i++) {
                Thread.sleep(100);
            }
            assertTrue(app.getModel().isAuthenticated(), "registered with the deployed user without waiting for the next login");
            assertEquals("alice@example.com", app.getMyUser().getUsername());
            // Fetched from the dependency bridge, so this is the store the app built and wrote to.
            final UniversalStorageService udb = DependencyInjectionBridge.getDependency(UniversalStorageService.class);
            // The detected user home is written to the store under deployment-detectedUserHome.
            assertEquals("/home/alice", udb.getPropertyString("deployment-detectedUserHome").orElseThrow());
            // The script's AGENT_ORG_REG_KEY becomes the authority's registration key in the live
            // config.
            assertEquals("ORG-KEY-1", app.getConfig().servicePeer.authority.getValue().getRegistrationKey());
            assertTrue(udb.getPropertyString("SERVICE_CONFIG").orElseThrow().contains("registrationKey=\"ORG-KEY-1\""),
                "the config is saved");
        } finally {
            // Both are stopped even when an assertion fails, so no listener outlives the test.
            app.stop();
            authority.stop();
        }
    }

    @Test
    void theC42NamesAreTheFallback() {
        // Only the third script is given, and the class runs only on Linux. An empty
        // AGENT_USERNAME counts as absent, so C42_USERNAME and C42_USER_HOME supply the results;
        // with no org key line, getOrgRegKey() is null.
        final UserScriptExecutionResults results = executor.execute(null, null,
            "echo AGENT_USERNAME=\necho C42_USERNAME=bob\necho C42_USER_HOME=/home/bob").orElseThrow();
        assertEquals("bob", results.getUsername());
        assertEquals(Path.of("/home/bob"), results.getUserHomeDir());
        assertEquals(null, results.getOrgRegKey());
        // A blank third script gives an empty result even though the first two are not blank.
        assertTrue(executor.execute("echo AGENT_USERNAME=mac", "echo AGENT_USERNAME=win", " ").isEmpty(),
            "no script for this OS");
    }

    @Test
    void aFailingScriptOrNoUsernameFails() {
        // The script prints a username but exits with 3; the non-zero exit still fails the run.
        final ScriptExecutionException nonZero = assertThrows(ScriptExecutionException.class,
            () -> executor.execute(null, null, "echo AGENT_USERNAME=carol\nexit 3"));
        assertEquals("NON_ZERO_EXIT_CODE", nonZero.getError().name());
        // The script exits normally but prints no username, which fails with
        // USERNAME_NOT_IN_OUTPUT.
        final ScriptExecutionException noUser = assertThrows(ScriptExecutionException.class,
            () -> executor.execute(null, null, "echo AGENT_USER_HOME=/home/nobody"));
        assertEquals("USERNAME_NOT_IN_OUTPUT", noUser.getError().name());
        // Each failed run wrote one script file, and the executor deleted both despite the
        // failures.
        assertEquals(2, scriptFiles.size());
        scriptFiles.forEach(f -> assertFalse(Files.exists(f), "the script file is deleted"));
    }
}
