/*
 * Turns the machine's endpoint identifier into a database key by passing it, with a fixed salt, to
 * the key generator. getKey asks the provider again on every call and caches nothing. When the
 * provider returns empty, getKey logs a warning and falls back to createLegacyKey. That method
 * feeds a fixed secret through a new generator with the same salt.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Makes the key for the local databases from the machine's endpoint identifier, so that a copy of the
 * database files cannot be read on another machine. A machine without an identifier gets the legacy key.
 */
public class LevelDbKeyProvider {
    private static final Logger log = LoggerFactory.getLogger(LevelDbKeyProvider.class);
    /**
     * Both the endpoint path and the legacy path use this salt, so the two keys differ only in
     * their secret input.
     */
    private static final byte[] SALT = "leveldb-storage-key".getBytes(StandardCharsets.UTF_8);
    private static final String LEGACY_SECRET = "leveldb-legacy-storage-key";

    private final KeyGeneratorV2 keyGenerator;
    private final IEndpointIdentifierProvider endpointIdProvider;

    public LevelDbKeyProvider(KeyGeneratorV2 keyGenerator, IEndpointIdentifierProvider endpointIdProvider) {
        this.keyGenerator = keyGenerator;
        this.endpointIdProvider = endpointIdProvider;
    }

    public byte[] getKey() {
        Optional<String> endpointId = endpointIdProvider.getEndpointIdentifier();
        if (endpointId.isEmpty()) {
            log.warn("No endpoint identifier from {}, using the legacy storage key", endpointIdProvider.getClass().getSimpleName());
            return createLegacyKey();
        }
        // The identifier string goes in as its characters; nothing is normalised first, so any
        // change in its text gives a different key.
        return keyGenerator.deriveKey(endpointId.get().toCharArray(), SALT);
    }

    /**
     * The key for a machine with no endpoint identifier: the same on every machine.
     */
    public static byte[] createLegacyKey() {
        return new KeyGeneratorV2().deriveKey(LEGACY_SECRET.toCharArray(), SALT);
    }
}
