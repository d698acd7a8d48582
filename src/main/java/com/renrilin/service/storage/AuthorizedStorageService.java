package com.renrilin.service.storage;

import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import jakarta.inject.Inject;

/**
 * The authorized tier's local database: properties kept across restarts while a user is authorized here,
 * such as the state of a device migration. It lives beside the UDB in the conf directory and is protected
 * the same way; one instance serves the tier, under its interface and its own class.
 */
@AuthScope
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

    /**
     * Opens the database; a damaged one is repaired, and one that can't be repaired or read with this data
     * protector is started over.
     */
    @Override
    protected void startUp() throws Exception {
        log.info("STARTING");
        setDb(makeDb(getDbFile()));
        setPropertiesTable(makePropertiesTable());
        try {
            getDb().open();
        } catch (CorruptionException e1) {
            log.error("Unable to open the authorized storage, attempting to repair. State may have been lost.", e1);
            try {
                getDb().repair();
                getDb().open();
            } catch (CorruptionException e2) {
                log.error("Unable to repair the authorized storage, starting over.", e2);
                recreateDb();
            }
        }
        try {
            checkAccessible(true);
        } catch (StorageCryptoException e) {
            log.error("Unable to decrypt the authorized storage, starting over.", e);
            recreateDb();
        }
        if (!isInitialized()) {
            setAccessibleFlag();
        }
        setDbPermissions();
        log.info("STARTED authorized storage {}", getDbFile());
    }

    private void recreateDb() throws Exception {
        getDb().delete();
        getDb().open();
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");
        waitForDependentServices();
        close();
        log.info("STOPPED authorized storage");
    }
}
