/*
 * Stores the login key as the Base64 of its bytes under one UDB property and rebuilds it as a V1
 * key when read. Saving null removes the property, so the next read returns null.
 */
package com.lorbetec.service.model;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.service.storage.UniversalStorageService;

import jakarta.inject.Inject;

import java.util.Base64;

/** The login key in the UDB, whose values are protected on disk. */
public class KeyStorageImpl implements KeyStorage {
    static final String LOGIN_KEY = "loginKey";

    private final UniversalStorageService storage;

    @Inject
    public KeyStorageImpl(UniversalStorageService storage) {
        this.storage = storage;
    }

    @Override
    public IArchiveKey getLoginKey() {
        // An absent property maps to null. The bytes are always wrapped as V1, whatever wrote
        // them, and malformed Base64 makes the decoder throw IllegalArgumentException.
        return storage.getPropertyString(LOGIN_KEY)
                .map(encoded -> ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory()
                        .createWithoutMetadata(Base64.getDecoder().decode(encoded)))
                .orElse(null);
    }

    @Override
    public void saveLoginKey(IArchiveKey loginKey) {
        if (loginKey == null) {
            storage.removeProperty(LOGIN_KEY);
        } else {
            storage.setPropertyString(LOGIN_KEY, Base64.getEncoder().encodeToString(loginKey.getEncoded()));
        }
    }
}
