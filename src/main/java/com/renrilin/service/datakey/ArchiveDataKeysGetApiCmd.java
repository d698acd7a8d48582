/*
 * Reads the keys that ArchiveDataKeysUpdateApiCmd wrote under the same storage key, a Base64
 * string of a Java-serialized four-element array, and turns it back into an ArchiveDataKeys.
 */
package com.renrilin.service.datakey;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.service.RuntimeCmd;
import com.renrilin.service.storage.UniversalStorageService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/** The device's stored archive data keys, or null when none are stored. */
public class ArchiveDataKeysGetApiCmd implements RuntimeCmd<ArchiveDataKeys> {

    @Override
    public ArchiveDataKeys run(CPService app) {
        // An absent property maps to null rather than to an exception.
        return DependencyInjectionBridge.getDependency(UniversalStorageService.class)
                .getPropertyString(ArchiveDataKeysUpdateApiCmd.DATA_KEYS)
                .map(ArchiveDataKeysGetApiCmd::read)
                .orElse(null);
    }

    private static ArchiveDataKeys read(String encoded) {
        // Reading must mirror the writer: Base64 first, then one serialized Object[] in the order
        // type, data key, secure key and QA key. Changing either side alone breaks reading of
        // values that are already stored.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)))) {
            Object[] keys = (Object[]) in.readObject();
            return new ArchiveDataKeys((SecurityKeyType) keys[0], (IArchiveKey) keys[1],
                    (IEncryptedArchiveKey) keys[2], (IEncryptedArchiveKey) keys[3]);
        } catch (IOException | ClassNotFoundException e) {
            // Stream and class-loading errors become IllegalStateException, while bad Base64
            // (IllegalArgumentException) and a wrong element type (ClassCastException) pass
            // through unwrapped.
            throw new IllegalStateException("Unable to read the stored archive data keys", e);
        }
    }
}
