/*
 * Defines a table of byte values under string keys. get, put and remove work on one key,
 * setProperties swaps the whole content, and forEach and getKeys walk the entries. Each
 * implementation decides how keys map to storage and how values are protected.
 */
package com.renrilin.service.storage;

import com.renrilin.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * A table of named byte values kept in a local database. Reading a value that cannot be unprotected
 * throws StorageCryptoException.
 */
public interface IPropertiesTable {
    /**
     * Empty when nothing is stored under the key.
     */
    Optional<byte[]> get(String key);

    void put(String key, byte[] value);

    void remove(String key);

    /**
     * Replaces the whole content of the table with the given entries, in one write.
     */
    void setProperties(List<Pair<String, byte[]>> properties);

    /**
     * Calls the consumer for each entry in key order.
     */
    void forEach(BiConsumer<String, Optional<byte[]>> consumer);

    Collection<String> getKeys();
}
