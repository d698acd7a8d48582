/*
 * Serializes the four key values as one Java object array, encodes the bytes as Base64 text and
 * stores the text as a single string property that ArchiveDataKeysGetApiCmd later reads.
 */
package com.renrilin.service.datakey;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.service.RuntimeCmd;
import com.renrilin.service.storage.UniversalStorageService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/** Stores the device's archive data keys in the UDB, whose values are protected on disk. */
public class ArchiveDataKeysUpdateApiCmd implements RuntimeCmd<Void> {
    /**
     * This storage key is shared with ArchiveDataKeysGetApiCmd, which reads the same property.
     */
    static final String DATA_KEYS = "archiveDataKeys";

    private final Object[] keys;

    public ArchiveDataKeysUpdateApiCmd(SecurityKeyType securityKeyType, IArchiveKey dataKey,
                                       IEncryptedArchiveKey secureDataKey, IEncryptedArchiveKey secureDataKeyQA) {
        // The array order is the stored format: index 0 holds the type, 1 the data key, 2 the
        // secure key and 3 the QA key. The reader casts by these positions, and null elements are
        // serialized as null.
        this.keys = new Object[] {securityKeyType, dataKey, secureDataKey, secureDataKeyQA};
    }

    @Override
    public Void run(CPService app) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stored key classes must be Serializable. Otherwise the NotSerializableException, an
        // IOException, is rethrown unchecked and nothing is stored.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(keys);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Storage is looked up through DependencyInjectionBridge only when the command runs, after
        // serialization has succeeded.
        DependencyInjectionBridge.getDependency(UniversalStorageService.class)
                .setPropertyString(DATA_KEYS, Base64.getEncoder().encodeToString(bytes.toByteArray()));
        return null;
    }
}
