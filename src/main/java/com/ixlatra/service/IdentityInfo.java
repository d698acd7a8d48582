/*
 * Keeps the device guid, its generated flag and the last authorization time in a properties file
 * and mirrors them in fields. The constructor loads the file or, when it is absent, generates and
 * saves a new guid, so the identity exists before any caller can read it. Every setter writes the
 * whole file back at once. All access is synchronized on the instance, so a reader never sees half
 * of a change, such as a new guid next to the old auth date.
 */
package com.ixlatra.service;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.AgentPaths;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The device's identity: its guid, whether this device generated it (rather than taking over another device's
 * guid), and when it was last authorized. It is kept in the agent's identity file; a device with none generates
 * a guid at first start.
 */
@Singleton
public class IdentityInfo {
    private static final Logger log = LoggerFactory.getLogger(IdentityInfo.class);
    private static final String GUID = "guid";
    private static final String GENERATED = "guidGenerated";
    private static final String AUTH_DATE = "authDate";

    private final Path file;
    private long guid;
    private boolean generated;
    private Long authDate;

    @Inject
    public IdentityInfo(AgentPaths agentPaths) {
        this.file = agentPaths.getIdentityFile();
        load();
    }

    private synchronized void load() {
        if (Files.exists(file)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read the identity file " + file, e);
            }
            // A file with no guid entry makes parseLong throw from the constructor; a missing
            // generated entry reads as true, and a missing auth date stays null.
            guid = Long.parseLong(properties.getProperty(GUID));
            generated = Boolean.parseBoolean(properties.getProperty(GENERATED, "true"));
            String date = properties.getProperty(AUTH_DATE);
            authDate = date == null ? null : Long.valueOf(date);
        } else {
            setNewGuid();
        }
    }

    /**
     * save runs only under the instance lock, from load or the synchronized setters, and rewrites
     * every entry; a null auth date leaves its key out, which load reads back as null.
     */
    private void save() {
        Properties properties = new Properties();
        properties.setProperty(GUID, Long.toString(guid));
        properties.setProperty(GENERATED, Boolean.toString(generated));
        if (authDate != null) {
            properties.setProperty(AUTH_DATE, authDate.toString());
        }
        try {
            Files.createDirectories(file.getParent());
            // newBufferedWriter truncates an existing file, so the stored state is exactly the
            // three fields at this moment.
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "device identity");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write the identity file " + file, e);
        }
    }

    public synchronized long getGuid() {
        return guid;
    }

    public synchronized boolean isGenerated() {
        return generated;
    }

    /** When the device was last authorized, or null before its first authorization. */
    public synchronized Long getAuthDate() {
        return authDate;
    }

    public synchronized void setAuthDate(long authDate) {
        this.authDate = authDate;
        save();
    }

    /** Takes over a guid the authority knows, e.g. the old device's in a migration. */
    public synchronized void setGuid(long guid) {
        this.guid = guid;
        this.generated = false;
        // The old auth date belonged to the old guid, so taking over a guid resets it to null
        // until the next authorization.
        this.authDate = null;
        save();
    }

    /** Generates a new guid for this device. */
    public synchronized void setNewGuid() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the guid always lies in
        // 0..Long.MAX_VALUE; e.g. a random -1 becomes Long.MAX_VALUE.
        this.guid = SecureRandomUtil.getNewInstance().nextLong() & Long.MAX_VALUE;
        this.generated = true;
        this.authDate = null;
        save();
        log.info("Generated a new device guid {}", guid);
    }

    public synchronized void log(Logger logger) {
        logger.info("Identity: guid={} generated={} authDate={} file={}", guid, generated, authDate, file);
    }
}
