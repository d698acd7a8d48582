/*
 * Stores one string property under FAILURE_KEY. DownloadManager sets it when a download fails and
 * removes it after one succeeds. getFailure reads it back and turns an absent property into null.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.service.storage.UniversalStorageService;

import jakarta.inject.Inject;

/**
 * Keeps in the UDB why the last upgrade attempt failed, so that the next upgrade check can tell the authority.
 */
public class UpgradeStateRepository {
    /**
     * Package-private, so other classes in this package can use the same key.
     */
    static final String FAILURE_KEY = "upgrade_lastFailureReason";

    private final UniversalStorageService storage;

    @Inject
    public UpgradeStateRepository(UniversalStorageService storage) {
        this.storage = storage;
    }

    /**
     * @return the reason the last upgrade attempt failed, or null when it did not fail
     */
    public String getFailure() {
        return storage.getPropertyString(FAILURE_KEY).orElse(null);
    }

    public void setFailure(String reason) {
        storage.setPropertyString(FAILURE_KEY, reason);
    }

    public void clearFailure() {
        storage.removeProperty(FAILURE_KEY);
    }
}
