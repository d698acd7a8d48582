/*
 * Loads the deployment properties from the agent's conf directory once, at construction, and
 * answers every lookup from that snapshot; later changes to the file are not seen.
 */
package com.renrilin.service.deployment;

import com.lorbetec.service.AgentPaths;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/** The deployment properties an install ships with, in {@code deploy.properties} in the conf directory. */
public class DeploymentPropertiesFile {
    static final String FILE_NAME = "deploy.properties";

    private final Properties properties = new Properties();

    @Inject
    public DeploymentPropertiesFile(AgentPaths agentPaths) {
        Path file = agentPaths.getConfDirectory().resolve(FILE_NAME);
        // A missing file is not an error: the properties stay empty and every lookup answers with
        // an empty result.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Files.newBufferedReader decodes UTF-8, so the file is read as UTF-8 rather than
                // in the ISO-8859-1 that Properties.load uses for streams.
                properties.load(reader);
            } catch (IOException e) {
                // A file that exists but cannot be read fails construction, and with it the
                // injection of any object that needs this one.
                throw new UncheckedIOException("Unable to read " + file, e);
            }
        }
    }

    public Optional<String> getProperty(String name) {
        return Optional.ofNullable(properties.getProperty(name));
    }
}
