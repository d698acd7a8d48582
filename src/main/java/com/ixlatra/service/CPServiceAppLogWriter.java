/*
 * Builds a plain-text snapshot of the agent and overwrites the app log with it: write time,
 * product version, device guid, the authorization flag and the config as XML, one item per line.
 * The log directory and the identity both come from the newest injector through the dependency
 * bridge, so write must not run before an injector has been set. An I/O failure is only logged and
 * never reaches the caller.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.AgentPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Writes the app log, {@code app.log} in the log directory: a summary of the agent's state and its config,
 * rewritten each time the config is saved.
 */
public class CPServiceAppLogWriter implements AppLogWriter {
    private static final Logger log = LoggerFactory.getLogger(CPServiceAppLogWriter.class);
    static final String FILE_NAME = "app.log";

    private final CPService app;

    public CPServiceAppLogWriter(CPService app) {
        this.app = app;
    }

    @Override
    public void write() {
        Path file = DependencyInjectionBridge.getDependency(AgentPaths.class).getLogDirectory().resolve(FILE_NAME);
        String summary = "written=" + Instant.now() + System.lineSeparator()
                + "version=" + CPVersion.getProductVersion() + System.lineSeparator()
                + "guid=" + DependencyInjectionBridge.getDependency(IdentityInfo.class).getGuid() + System.lineSeparator()
                + "authorized=" + app.getModel().isAuthorized() + System.lineSeparator()
                + app.getConfig().toXmlString(false) + System.lineSeparator();
        try {
            Files.createDirectories(file.getParent());
            // writeString with no open options creates or truncates the file, so each call
            // replaces the previous summary instead of appending to it.
            Files.writeString(file, summary);
        } catch (IOException e) {
            log.warn("Unable to write the app log {}", file, e);
        }
    }
}
