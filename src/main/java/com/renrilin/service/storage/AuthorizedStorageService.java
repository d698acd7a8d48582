/*
 * Opens the tier's database in startUp in a fixed order: create the db and its properties table,
 * then open, repair on corruption, or delete and reopen when repair fails. It then checks the data
 * decrypts and wipes it if not. A db not yet initialized gets its accessible flag, and file
 * permissions are set last. shutDown waits for dependent services before closing.
 */
package com.renrilin.service.storage;

import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IAuthorizedService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;

import jakarta.inject.Inject;

/**
 * The local storage of the authorized tier ("adb" in the conf directory): properties that belong to the
 * authorized device and outlive restarts, protected as the UDB's are. It opens when the tier starts and
 * closes after the services that use it have stopped. A database that cannot be repaired or read with the
 * data protector is cleared.
 */
public class AuthorizedStorageService extends StorageService implements IAuthorizedStorageService, IAuthorizedService {
    public static final String FILE_NAME = "adb";

    private static final Logger log = LoggerFactory.getLogger(AuthorizedStorageService.class, "ADB:: ");

    @Inject
    public AuthorizedStorageService(IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        super(dataProtector, location, filePermissionService);
    }

    @Override
    protected String getDbFileName() {
        return FILE_NAME;
    }

    @Override
    protected void startUp() throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        // Both are made before open, because every later step works on them through getDb().
        setDb(makeDb(getDbFile()));
        setPropertiesTable(makePropertiesTable());
        try {
            getDb().open();
        } catch (CorruptionException e) {
            log.error("Unable to open, attempting to repair. State may have been lost.", e);
            try {
                // Repair, then reopen. Corruption reported by either step falls through to
                // deleting.
                getDb().repair();
                getDb().open();
            } catch (CorruptionException e2) {
                log.error("Unable to repair, clearing the storage and starting over.", e2);
                getDb().delete();
                getDb().open();
            }
        }
        try {
            // Runs after the open has succeeded by whichever path, so a repaired or freshly
            // deleted db is checked as well.
            checkAccessible(true);
        } catch (StorageCryptoException e) {
            log.error("Unable to decrypt storage, clearing the storage and starting over.", e);
            // All stored properties are discarded, and the steps below then run on the empty
            // reopened db.
            getDb().delete();
            getDb().open();
        }
        // Only a db not yet initialized is flagged, so an existing db keeps its marker.
        if (!isInitialized()) {
            setAccessibleFlag();
        }
        // Permissions are applied on every start, after any delete that may have recreated the
        // files.
        setDbPermissions();
        log.info("STARTED Authorized Database in {}", sw);
    }

    @Override
    protected void shutDown() {
        // Waits first so services still using the storage finish before it closes.
        waitForDependentServices();
        close();
        log.info("STOPPED Authorized Database");
    }
}
