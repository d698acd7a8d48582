/*
 * Keeps the agent's persistent local properties in a database file named udb, plus a second table
 * in the same database that holds JVM system properties. startUp opens the database, repairing it,
 * or deleting and recreating it when it is corrupt or cannot be decrypted. It then stamps first
 * initialization with the current time, sets file permissions, and finally applies the stored
 * system properties to the JVM, restoring any stored log levels. openForPlatformUpgrade opens a
 * separate instance outside that lifecycle and never recreates the database on a decrypt failure.
 * Every access to the system-properties table synchronizes on that table object.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IPlatformService;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * This is the "Universal Database" or UDB.
 *
 * It stores a heterogeneous collection of persistent local properties, including system properties that are
 * applied on startup.
 */
@Singleton
public class UniversalStorageService extends StorageService implements IPlatformService {
    /**
     * Database file name returned by getDbFileName.
     */
    public final static String FILE_NAME = "udb";

    private static final Logger log = LoggerFactory.getLogger(UniversalStorageService.class, "UDB:: ");

    /**
     * Indicates whether the UDB has been initialized for the first-time yet. This is set to the current time when
     * first initialized.
     */
    private static final String INITIALIZED = "udb-initialized";

    /**
     * System properties that should be set by the agent before any other components start up.
     */
    private IPropertiesTable systemPropertiesTable;

    /**
     * The system-properties table shares the database and data protector with the main properties
     * table but uses its own table id; it is protected so a subclass can substitute it.
     */
    protected IPropertiesTable makeSystemPropertiesTable() {
        return new PropertiesVirtualTable(getDb(), (byte) 2, getDataProtector());
    }

    /**
     * Sets the appropriate system property.
     */
    protected void setSystemPropertyImpl(String key, String value) {
        // Protected hook so a subclass can redirect where stored system properties are applied.
        SystemProperties.setProperty(key, value);
    }

    @Override
    protected String getDbFileName() {
        return FILE_NAME;
    }

    @Override
    protected void startUp() throws Exception {
        log.info("STARTING");
        var sw = Stopwatch.createStarted();

        // open may have recreated an empty database, in which case the initialized marker is gone
        // and this block runs again.
        open();
        log.info("Database opened.");
        if (!isInitialized()) {
            log.info("Initializing database.");
            // A fresh database gets the accessible flag, which checkAccessible looks for on later
            // opens.
            setAccessibleFlag();
            // The first-start timestamp; once stored, later starts skip this block.
            setPropertyLong(INITIALIZED, Time.getNowInMillis());
        }
        Optional<Long> initializedTime = getPropertyLong(INITIALIZED);
        initializedTime.ifPresent(it -> log.trace("Database initialized at {}", it));

        // Permissions are applied only after the database files exist.
        setDbPermissions();
        // System properties are applied last, once the database is open and readable.
        useSystemProperties();

        log.info("STARTED Universal Database (UDB) in {}", sw);
    }

    private void open() throws Exception {
        open(true, true);
    }

    /**
     * The db object and both tables are created before opening. On corruption the database is
     * repaired and reopened; if that also fails it is deleted and reopened empty. A
     * StorageCryptoException from the access check is rethrown when recreateDbIfNotAccessible is
     * false, otherwise the database is recreated.
     */
    private void open(boolean requireAccessibleFlag, boolean recreateDbIfNotAccessible) throws Exception {
        setDb(makeDb(getDbFile()));
        setPropertiesTable(makePropertiesTable());
        systemPropertiesTable = makeSystemPropertiesTable();

        try {
            getDb().open();
        } catch (CorruptionException e1) {
            log.error("Unable to open UDB, attempting to repair. State may have been lost.", e1);
            try {
                getDb().repair();
                getDb().open();
            } catch (CorruptionException e2) {
                log.error("Unable to repair UDB, clearing the storage and starting over. State may have been lost. ", e2);
                recreateDb();
            }
        }

        try {
            checkAccessible(requireAccessibleFlag);
        } catch (StorageCryptoException e) {
            if (!recreateDbIfNotAccessible) {
                throw e;
            }
            log.error("Unable to decrypt storage, clearing the storage and starting over. State may have been lost. ", e);
            recreateDb();
        }
    }

    /**
     * False until open has set the db, and false whenever the db reports it is not open.
     */
    public boolean isAvailable() {
        MetadataLevelDB db = getDb();
        return (db != null) && db.isOpen();
    }

    /**
     * Deletes all stored data, then reopens an empty database.
     */
    private void recreateDb() throws IOException {
        getDb().delete();
        getDb().open();
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        var sw = Stopwatch.createStarted();
        // Dependent services are waited on before the database is closed under them.
        waitForDependentServices();
        close();
        log.info("STOPPED Universal Database (UDB) in {}", sw);
    }

    @Inject
    public UniversalStorageService(
            IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService)
    {
        super(dataProtector, location, filePermissionService);
    }

    /**
     * Constructs a UniversalStorageService which is open for upgrading the data. Note: Callers must call close() to
     * release the database lock.
     *
     * @param requireAccessibleFlag If the accessible flag is supposed to be set and throws StorageCryptoException if
     *        not.
     * @throws Exception if the DB is not accessible or if files fail to be written
     */
    public static UniversalStorageService openForPlatformUpgrade(IProtectData dataProtector, AgentPaths location,
            FilePermissionService filePermissionService, boolean requireAccessibleFlag) throws Exception
    {
        // A standalone instance not managed by injection; on success the caller owns it and must
        // close it.
        var universalStorage = new UniversalStorageService(dataProtector, location, filePermissionService);
        try {
            universalStorage.open(requireAccessibleFlag, false);
            return universalStorage;
        } catch (Exception e) {
            // Closing on failure releases the database lock before the original exception is
            // rethrown.
            universalStorage.close();
            throw e;
        }
    }

    public void removeSystemProperty(String key) {
        // systemPropertiesTable is only assigned in open, so these methods require an opened
        // instance.
        synchronized (systemPropertiesTable) {
            systemPropertiesTable.remove(key);
        }
    }

    public void setSystemProperty(String key, String value) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        synchronized (systemPropertiesTable) {
            // Values are stored as UTF-8 bytes and decoded the same way by getSystemProperties and
            // useSystemProperties.
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            systemPropertiesTable.put(key, valueBytes);
        }
    }

    public void setSystemProperties(Collection<Pair<String, String>> systemProperties) {
        Preconditions.checkNotNull(systemProperties);
        synchronized (systemPropertiesTable) {
            // The whole collection is encoded to UTF-8 and handed to the table in one call while
            // the lock is held.
            systemPropertiesTable.setProperties(systemProperties.stream()
                    .map(pair -> Pair.of(pair.getOne(), pair.getTwo().getBytes(StandardCharsets.UTF_8)))
                    .collect(Collectors.toList()));
        }
    }

    public Collection<Pair<String, String>> getSystemProperties() {
        // The result is a new list filled under the lock, so callers can iterate it without
        // holding the lock.
        Collection<Pair<String, String>> systemProperties = new ArrayList<>();

        synchronized (systemPropertiesTable) {
            systemPropertiesTable.forEach((key, value) -> {
                // Every entry must carry a value; one without a value throws
                // IllegalStateException.
                Preconditions.checkState(value.isPresent());
                systemProperties.add(Pair.of(key, new String(value.get(), StandardCharsets.UTF_8)));
            });
        }
        return systemProperties;
    }

    @VisibleForTesting
    void useSystemProperties() {
        synchronized (systemPropertiesTable) {
            try {
                // Each stored entry is set as a JVM system property and logged with its value.
                systemPropertiesTable.forEach((key, value) -> {
                    Preconditions.checkState(value.isPresent());
                    String propertyValue = new String(value.get(), StandardCharsets.UTF_8);
                    setSystemPropertyImpl(key, propertyValue);
                    log.info("Set system property {}={}", key, propertyValue);

                    // Keys ending in ".c42-log-level" also set a logger level:
                    // "com.foo.c42-log-level"="DEBUG" sets com.foo to DEBUG, and
                    // "c42.log.root.c42-log-level" sets the root level. Level.toLevel returns null
                    // for an unknown name, so no level is set, though the system property still
                    // is.
                    if (StringUtils.endsWith(key, ".c42-log-level")) {
                        Level level = Level.toLevel(propertyValue, null);
                        if (level != null) {
                            String categoryName = StringUtils.removeEnd(key, ".c42-log-level");
                            if (categoryName.equals("c42.log.root")) {
                                C42LoggerConfig.setRootLevel(level);
                            } else {
                                C42LoggerConfig.setLevel(categoryName, level);
                            }
                            log.info("Restored logging level of {} for {}", level.name(), categoryName);
                        }
                    }
                });
            } catch (StorageCryptoException e) {
                // On a decrypt failure the keys are logged and the table is emptied; entries
                // already applied before the failure stay set in the JVM.
                log.warnWithDebugStack("Unable to read system properties from universal storage.", e);
                log.warn("Removing system properties from universal storage: {}", systemPropertiesTable.getKeys());
                systemPropertiesTable.setProperties(Collections.emptyList());
            }
        }
    }

    /**
     * Gets the Authority Selector API URL from the UDB
     */
    public String getAuthoritySelectorApiUrl() {
        String defaultAuthoritySelectorApiUrl = "https://license-server.license-prod.vendor.example/api/authority";
        // The development environment gets a different default; a stored
        // deployment_authoritySelectorApiUrl overrides either default.
        if (SystemProperties.isDevEnv()) {
            defaultAuthoritySelectorApiUrl = "https://license.dev.vendor.example:5280/api/authority";
        }
        return getPropertyString("deployment_authoritySelectorApiUrl").orElse(defaultAuthoritySelectorApiUrl);
    }

    @Override
    public void log(Logger log) {
        // The default URL is logged only when no value is stored.
        if (getPropertyString("deployment_authoritySelectorApiUrl").isEmpty()) {
            log.info("AuthoritySelectorUrl = {} (Default)", getAuthoritySelectorApiUrl());
        }
        super.log(log);
        Collection<Pair<String, String>> systemProperties = getSystemProperties();
        if (!systemProperties.isEmpty()) {
            log.info("----- System Properties -----");
            // Every system property is logged with its value after the base class output.
            systemProperties.forEach(p -> log.info(p.getOne() + " = " + p.getTwo()));
        }
    }
}
