/*
 * A singleton that reads and writes one string property in universal storage under a fixed key.
 * get hands back whatever Optional the storage returns for that key.
 */
package com.renrilin.service.offlinepasswordhash;

import com.renrilin.service.storage.UniversalStorageService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

/** The hash of the user's password from the last login, kept in the UDB so the UI can log in while offline. */
@Singleton
public class OfflinePasswordHashRepository {
    /**
     * Changing this key would leave hashes saved under the old key unread.
     */
    static final String KEY = "offlinePasswordHash";

    private final UniversalStorageService storage;

    @Inject
    public OfflinePasswordHashRepository(UniversalStorageService storage) {
        this.storage = storage;
    }

    public Optional<String> get() {
        return storage.getPropertyString(KEY);
    }

    public void save(String passwordHash) {
        // Writes under the same key that get reads.
        storage.setPropertyString(KEY, passwordHash);
    }
}
