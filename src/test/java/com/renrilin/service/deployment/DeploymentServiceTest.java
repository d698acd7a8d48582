package com.renrilin.service.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import java.io.IOException;
import java.io.InputStream;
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
 * The deployment's user script on Linux: run by DeploymentService, its results handed on to the UDB, the model and
 * the config; and the script rules of UserScriptExecutor.
 */
@EnabledOnOs(OS.LINUX)
class DeploymentServiceTest {
    private final Map<String, String> saved = new HashMap<>();
    /** Remembers the script files the executor writes. */
    private final List<Path> scriptFiles = new ArrayList<>();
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
    void theDetectedUserReachesTheUdbTheModelAndTheConfig() throws Exception {
        saved.put("c42.app.conf.path", System.getProperty("c42.app.conf.path"));
        System.setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
        final AgentPaths paths = new AgentPaths();
        Files.createDirectories(paths.getConfDirectory());
        try (InputStream in = getClass().getResourceAsStream("/conf/default.service.xml")) {
            Files.copy(in, paths.getConfDirectory().resolve("default.service.xml"));
        }
        final Path custom = Files.writeString(tmp.resolve("custom.xml"), "<config><serviceBackup><backup><cachePath>"
            + tmp.resolve("cache") + "</cachePath><manifestPath>" + tmp.resolve("archives") + "</manifestPath></backup></serviceBackup></config>");
        Files.writeString(paths.getConfDirectory().resolve("deploy.properties"),
            "userScript.linux=echo AGENT_USERNAME=alice\\n\\\n"
            + "echo AGENT_USER_HOME=/home/alice\\n\\\n"
            + "echo AGENT_ORG_REG_KEY=ORG-KEY-1\n");

        final UniversalStorageService udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
            new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        final Injector injector = Guice.createInjector(b -> {
            b.bind(UniversalStorageService.class).toInstance(udb);
            b.bind(AgentPaths.class).toInstance(paths);
            b.bind(ConfigUpdater.class).toInstance(new ConfigUpdater(null, null));
            b.bind(ServiceArguments.class).toInstance(new ServiceArguments(new String[] { "config=" + custom }));
            b.bind(AppLogWriter.class).toInstance(() -> { });
            b.bind(IServiceLifecycle.class).toInstance(() -> { });
            b.bind(IServiceConfig.class).to(ServiceConfigService.class);
            b.bind(IServiceModel.class).to(ServiceModelService.class);
            b.bind(FilesUtilityService.class).toInstance(files);
        });
        final ServiceModelService model = injector.getInstance(ServiceModelService.class);
        model.startAsync().awaitRunning();

        final DeploymentService deployment = injector.getInstance(DeploymentService.class);
        deployment.startAsync().awaitRunning();
        while (deployment.isDeploying()) {
            Thread.sleep(20);
        }
        deployment.stopAsync().awaitTerminated();

        assertEquals("/home/alice", udb.getPropertyString("deployment-detectedUserHome").orElseThrow());
        assertEquals("alice", model.getSocialNetworkModel().getMyUser().getUsername());
        assertEquals("ORG-KEY-1", injector.getInstance(IServiceConfig.class).getConfig().servicePeer.authority.getValue().getRegistrationKey());
        assertTrue(udb.getPropertyString("SERVICE_CONFIG").orElseThrow().contains("registrationKey=\"ORG-KEY-1\""),
            "the config is saved");
        assertEquals(1, scriptFiles.size());
        assertFalse(Files.exists(scriptFiles.get(0)), "the script file is deleted");
        model.stopAsync().awaitTerminated();
        udb.stopAsync().awaitTerminated();
    }

    @Test
    void theC42NamesAreTheFallback() {
        final UserScriptExecutionResults results = executor.execute(null, null,
            "echo AGENT_USERNAME=\necho C42_USERNAME=bob\necho C42_USER_HOME=/home/bob").orElseThrow();
        assertEquals("bob", results.getUsername());
        assertEquals(Path.of("/home/bob"), results.getUserHomeDir());
        assertEquals(null, results.getOrgRegKey());
        assertTrue(executor.execute("echo AGENT_USERNAME=mac", "echo AGENT_USERNAME=win", " ").isEmpty(),
            "no script for this OS");
    }

    @Test
    void aFailingScriptOrNoUsernameFails() {
        final ScriptExecutionException nonZero = assertThrows(ScriptExecutionException.class,
            () -> executor.execute(null, null, "echo AGENT_USERNAME=carol\nexit 3"));
        assertEquals("NON_ZERO_EXIT_CODE", nonZero.getError().name());
        final ScriptExecutionException noUser = assertThrows(ScriptExecutionException.class,
            () -> executor.execute(null, null, "echo AGENT_USER_HOME=/home/nobody"));
        assertEquals("USERNAME_NOT_IN_OUTPUT", noUser.getError().name());
        assertEquals(2, scriptFiles.size());
        scriptFiles.forEach(f -> assertFalse(Files.exists(f), "the script file is deleted"));
    }
}
