/*
 * Maps one logical table onto a slice of a shared database. Every stored key is the prefix byte
 * plus the key's UTF-8 bytes. Every value goes through the data protector on write and back
 * through it on read. Tables with different prefixes can share one database, because the forEach
 * and getKeys walks only see keys that start with this table's prefix. Crypto failures come out as
 * the unchecked StorageCryptoException, naming the key.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.utils.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * A table inside a shared database: its keys are the table's prefix byte followed by the UTF-8 key, and its
 * values are stored protected by the data protector.
 */
public class PropertiesVirtualTable implements IPropertiesTable {
    private final MetadataLevelDB db;
    private final byte prefix;
    private final IProtectData dataProtector;

    public PropertiesVirtualTable(MetadataLevelDB db, byte prefix, IProtectData dataProtector) {
        this.db = db;
        this.prefix = prefix;
        this.dataProtector = dataProtector;
    }

    @Override
    public Optional<byte[]> get(String key) {
        byte[] stored = db.get(dbKey(key));
        // A missing key gives empty without calling the protector. A stored value that cannot be
        // unprotected throws StorageCryptoException.
        return stored == null ? Optional.empty() : Optional.of(unprotect(key, stored));
    }

    @Override
    public void put(String key, byte[] value) {
        db.put(dbKey(key), protect(key, value));
    }

    @Override
    public void remove(String key) {
        db.delete(dbKey(key));
    }

    @Override
    public void setProperties(List<Pair<String, byte[]>> properties) {
        List<byte[]> deletes = new ArrayList<>();
        // First collects every stored key of this table, so keys missing from the new list
        // disappear. The deletes and the protected puts then go to db.write together.
        db.forEach(new byte[] { prefix }, (k, v) -> deletes.add(k));
        List<Pair<byte[], byte[]>> puts = new ArrayList<>();
        for (Pair<String, byte[]> p : properties) {
            puts.add(Pair.of(dbKey(p.getOne()), protect(p.getOne(), p.getTwo())));
        }
        try {
            db.write(deletes, puts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void forEach(BiConsumer<String, Optional<byte[]>> consumer) {
        db.forEach(new byte[] { prefix }, (k, v) -> {
            // Strips the one prefix byte. For key "ab" under prefix 1, the stored key is {1, 'a',
            // 'b'}, and offset 1 with length 2 gives back "ab".
            String key = new String(k, 1, k.length - 1, StandardCharsets.UTF_8);
            // Each value is unprotected inside the walk, so one unreadable entry stops the whole
            // walk with StorageCryptoException.
            consumer.accept(key, Optional.of(unprotect(key, v)));
        });
    }

    @Override
    public Collection<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // Only the keys are decoded and no value is unprotected, so this works even when the
        // protector cannot read the values.
        db.forEach(new byte[] { prefix }, (k, v) -> keys.add(new String(k, 1, k.length - 1, StandardCharsets.UTF_8)));
        return keys;
    }

    /**
     * The prefix byte goes first, so the prefix walks in forEach, getKeys and setProperties find
     * exactly this table's keys.
     */
    private byte[] dbKey(String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] dbKey = new byte[k.length + 1];
        dbKey[0] = prefix;
        System.arraycopy(k, 0, dbKey, 1, k.length);
        return dbKey;
    }

    private byte[] protect(String key, byte[] value) {
        try {
            return dataProtector.protect(value);
        } catch (GeneralSecurityException e) {
            throw new StorageCryptoException("Unable to protect value of " + key, e);
        }
    }

    private byte[] unprotect(String key, byte[] stored) {
        try {
            return dataProtector.unprotect(stored);
        } catch (GeneralSecurityException e) {
            throw new StorageCryptoException("Unable to unprotect value of " + key, e);
        }
    }
}
