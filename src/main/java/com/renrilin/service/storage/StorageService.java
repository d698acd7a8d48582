/*
 * Base for services that keep string properties in a LevelDB file in the conf directory, with the
 * file name given by the subclass. A subclass must call setDb before the flag methods or
 * makePropertiesTable are used. It must call setPropertiesTable before any property getter or
 * setter, which otherwise throws IllegalStateException. Two prefix tables share the one database:
 * table 0 holds the flag and table 1 the properties. waitForDependentServices blocks up to 30
 * seconds per registered service, and close closes whatever database is set at that moment.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A service that keeps named properties in a local LevelDB database in the conf directory. Values are
 * protected with the data protector. An "accessible" flag, written once, shows on later opens whether the
 * protector can still read the data.
 */
public abstract class StorageService extends AbstractIdleService {
    private static final Logger log = LoggerFactory.getLogger(StorageService.class);

    /**
     * The two tables' prefix bytes must differ, so that the flag never appears among the
     * properties.
     */
    private static final byte FLAG_TABLE = 0;
    private static final byte PROPERTIES_TABLE = 1;
    private static final String ACCESSIBLE_FLAG = "accessible";
    /**
     * The flag's stored value is its own name in UTF-8. checkAccessible compares the unprotected
     * bytes against this value.
     */
    private static final byte[] ACCESSIBLE_VALUE = ACCESSIBLE_FLAG.getBytes(StandardCharsets.UTF_8);
    private static final long DEPENDENT_SERVICE_WAIT_SECONDS = 30;
    private static final int MAX_LOGGED_VALUE_LENGTH = 100;

    private final IProtectData dataProtector;
    private final AgentPaths location;
    private final FilePermissionService filePermissionService;
    /**
     * Copy-on-write, so services can be added while waitForDependentServices iterates, without a
     * ConcurrentModificationException.
     */
    private final Set<Service> dependentServices = new CopyOnWriteArraySet<>();

    /**
     * Volatile, so a database or table set on the start-up thread is seen by threads that later
     * read properties.
     */
    private volatile MetadataLevelDB db;
    private volatile IPropertiesTable propertiesTable;

    protected StorageService(IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        this.dataProtector = dataProtector;
        this.location = location;
        this.filePermissionService = filePermissionService;
    }

    protected abstract String getDbFileName();

    protected File getDbFile() {
        return location.getConfDirectory().resolve(getDbFileName()).toFile();
    }

    protected MetadataLevelDB makeDb(File dbFile) {
        return new MetadataLevelDB(dbFile);
    }

    protected MetadataLevelDB getDb() {
        return db;
    }

    protected void setDb(MetadataLevelDB db) {
        this.db = db;
    }

    protected IPropertiesTable makePropertiesTable() {
        return new PropertiesVirtualTable(getDb(), PROPERTIES_TABLE, getDataProtector());
    }

    protected void setPropertiesTable(IPropertiesTable propertiesTable) {
        this.propertiesTable = propertiesTable;
    }

    protected IProtectData getDataProtector() {
        return dataProtector;
    }

    /**
     * Built fresh on each call over the current database, so it follows any later setDb.
     */
    private IPropertiesTable flagTable() {
        return new PropertiesVirtualTable(getDb(), FLAG_TABLE, getDataProtector());
    }

    /**
     * True once the accessible flag has been written to this database.
     */
    protected boolean isInitialized() {
        // Looks the flag up by key only, without unprotecting it, so this works even when the data
        // protector can no longer read the values.
        return flagTable().getKeys().contains(ACCESSIBLE_FLAG);
    }

    protected void setAccessibleFlag() {
        flagTable().put(ACCESSIBLE_FLAG, ACCESSIBLE_VALUE);
    }

    /**
     * Checks that the data protector reads the accessible flag back. A database that holds data but no flag
     * fails only when the flag is required; an empty database passes.
     *
     * @throws StorageCryptoException when the stored data cannot be read with this data protector
     */
    protected void checkAccessible(boolean requireAccessibleFlag) throws StorageCryptoException {
        // get unprotects the value, so with a protector that rejects data made under another key,
        // the exception comes from get already. A value that decrypts but differs fails below.
        Optional<byte[]> flag = flagTable().get(ACCESSIBLE_FLAG);
        if (flag.isPresent()) {
            if (!Arrays.equals(flag.get(), ACCESSIBLE_VALUE)) {
                throw new StorageCryptoException("Accessible flag has the wrong value, db=" + getDbFile());
            }
        } else if (requireAccessibleFlag && !getDb().isEmpty()) {
            throw new StorageCryptoException("Accessible flag is missing, db=" + getDbFile());
        }
    }

    /**
     * Limits the database directory to the account the agent runs as.
     */
    protected void setDbPermissions() {
        filePermissionService.adjustPermissions(getDbFile().toPath());
    }

    /**
     * Services that use this storage; shutting down waits for them to stop first.
     */
    public void addDependentService(Service service) {
        dependentServices.add(service);
    }

    protected void waitForDependentServices() {
        for (Service service : dependentServices) {
            // A service that was never started would never terminate, so it is skipped instead of
            // costing the full 30-second timeout.
            if (service.state() == State.NEW) {
                continue;
            }
            try {
                service.awaitTerminated(DEPENDENT_SERVICE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.warn("Dependent service {} did not stop within {}s, closing {} anyway", service, DEPENDENT_SERVICE_WAIT_SECONDS, getDbFileName());
            } catch (IllegalStateException e) {
                log.warn("Dependent service {} failed: {}", service, e.toString());
            }
        }
    }

    public void close() {
        // Reads the volatile field once, so the null check and the close act on the same instance.
        MetadataLevelDB current = db;
        if (current != null) {
            current.close();
        }
    }

    private IPropertiesTable properties() {
        // A single read of the volatile field, for the same reason as in close.
        IPropertiesTable table = propertiesTable;
        if (table == null) {
            throw new IllegalStateException(getDbFileName() + " is not open");
        }
        return table;
    }

    public Optional<String> getPropertyString(String key) {
        return properties().get(key).map(v -> new String(v, StandardCharsets.UTF_8));
    }

    public void setPropertyString(String key, String value) {
        properties().put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public Optional<Long> getPropertyLong(String key) {
        // Long.valueOf throws NumberFormatException when the stored text is not a decimal long.
        return getPropertyString(key).map(Long::valueOf);
    }

    public void setPropertyLong(String key, long value) {
        setPropertyString(key, Long.toString(value));
    }

    public Optional<Boolean> getPropertyBoolean(String key) {
        // Boolean.valueOf gives true only for "true", in any letter case. Any other stored text
        // reads as false, not as empty.
        return getPropertyString(key).map(Boolean::valueOf);
    }

    public void setPropertyBoolean(String key, boolean value) {
        setPropertyString(key, Boolean.toString(value));
    }

    public void removeProperty(String key) {
        properties().remove(key);
    }

    /**
     * Logs every stored property; long values (such as the config) only by their length.
     */
    public void log(Logger log) {
        log.info("----- {} ({}) -----", getDbFileName(), getDbFile());
        properties().forEach((key, value) -> {
            String str = value.map(v -> new String(v, StandardCharsets.UTF_8)).orElse(null);
            // Example: a 250-character value is logged as "(250 characters)", while a value of 100
            // characters or fewer is logged whole.
            if (str != null && str.length() > MAX_LOGGED_VALUE_LENGTH) {
                str = "(" + str.length() + " characters)";
            }
            log.info("{} = {}", key, str);
        });
    }
}
