/*
 * Keeps the tokens in an insertion-ordered set mirrored into a single storage string; every change
 * to the set is saved at once. The storage is fetched from the supplier the first time a method
 * needs it and cached after that. Removed-listeners live in a map keyed by token and are taken out
 * when notified, which is what limits each to one call. Every public method is synchronized on the
 * store, and listeners are called while that lock is held, after the change is saved.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.service.storage.UniversalStorageService;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The HTTP tokens issued to UI clients, oldest first, kept in the universal storage (UDB) so that they
 * outlive a restart. Beyond the maximum the oldest token is dropped. A removed-listener registered for a
 * token is told once when that token leaves the store, however it leaves.
 */
public class AuthTokenStore implements IAuthTokenStore {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenStore.class, "UI:: ");

    /** The storage key; the value is the tokens, oldest first, separated by commas. */
    static final String STORAGE_KEY = "ui_httpAuthTokens";
    private static final String SEPARATOR = ",";

    /**
     * With 0 or less every token is dropped as soon as it is added: adding a to an empty store
     * gives size 1, which is over 0, so a is dropped.
     */
    private final int maxTokens;
    private final Supplier<Storage> storageSupplier;
    /**
     * Set on the first call to storage(); guarded by the store's lock, since storage() is only
     * called from synchronized methods.
     */
    private Storage storage;
    /**
     * Iteration order is insertion order, so the first element is the oldest.
     */
    private final Set<AuthToken> tokens = new LinkedHashSet<>();
    /**
     * One listener per token; registering again for the same token replaces the earlier listener.
     */
    private final Map<AuthToken, IAuthTokenRemovedListener> listeners = new HashMap<>();

    /**
     * The store in the UDB, which is looked up on first use, so the store may be built before the UDB
     * has started. The app itself is not needed for that.
     */
    public AuthTokenStore(final CPService app, final int maxTokens) {
        this(maxTokens, AuthTokenStore::udbStorage);
    }

    AuthTokenStore(final int maxTokens, final Supplier<Storage> storageSupplier) {
        this.maxTokens = maxTokens;
        this.storageSupplier = storageSupplier;
    }

    @Override
    public synchronized void load() {
        // The stored list replaces what is in memory; "a,,b , a" loads as [a, b]: the empty value
        // is skipped, values are trimmed and the repeated a keeps its first place.
        tokens.clear();
        storage().getPropertyString(STORAGE_KEY).ifPresent(stored -> {
            for (String value : stored.split(SEPARATOR)) {
                if (!value.isBlank()) {
                    tokens.add(new AuthToken(value.trim()));
                }
            }
        });
        log.info("Loaded {} HTTP tokens", tokens.size());
        // Trims a stored list that is longer than the current maximum and saves the shorter list
        // back.
        dropOldest();
    }

    @Override
    public synchronized void add(final AuthToken token) {
        // a token added again counts as the newest
        tokens.remove(token);
        tokens.add(token);
        // Example with max 2 and [a, b]: adding c drops a and saves, then the save below writes
        // [b, c] again.
        dropOldest();
        save();
    }

    @Override
    public synchronized boolean contains(final AuthToken token) {
        return tokens.contains(token);
    }

    @Override
    public synchronized void remove(final AuthToken token) {
        // A token that is not in the store leaves storage and listeners untouched.
        if (tokens.remove(token)) {
            save();
            notifyRemoved(token);
        }
    }

    @Override
    public synchronized void clear() {
        // Copied before clearing so every removed token's listener can be told, after the empty
        // list is saved.
        final List<AuthToken> removed = new ArrayList<>(tokens);
        tokens.clear();
        save();
        removed.forEach(this::notifyRemoved);
    }

    @Override
    public synchronized void registerAuthTokenRemovedListener(final AuthToken token, final IAuthTokenRemovedListener listener) {
        // A listener for a token not in the store stays until that token is added and then
        // removed.
        listeners.put(token, listener);
    }

    @Override
    public synchronized void unregisterAuthTokenRemovedListener(final AuthToken token) {
        listeners.remove(token);
    }

    private void dropOldest() {
        final Iterator<AuthToken> oldestFirst = tokens.iterator();
        final List<AuthToken> dropped = new ArrayList<>();
        // Example: 5 tokens and max 3 collect the two oldest; removal waits until after the loop
        // because changing the set would break the iterator.
        while (tokens.size() - dropped.size() > maxTokens && oldestFirst.hasNext()) {
            dropped.add(oldestFirst.next());
        }
        if (!dropped.isEmpty()) {
            tokens.removeAll(dropped);
            save();
            log.info("Dropped the {} oldest HTTP tokens, max={}", dropped.size(), maxTokens);
            dropped.forEach(this::notifyRemoved);
        }
    }

    private void save() {
        // An empty store removes the key instead of storing an empty string.
        if (tokens.isEmpty()) {
            storage().removeProperty(STORAGE_KEY);
            return;
        }
        final List<String> values = new ArrayList<>(tokens.size());
        tokens.forEach(token -> values.add(token.getValue()));
        // Joined in set order, so the stored string lists the oldest first, which load relies on.
        storage().setPropertyString(STORAGE_KEY, String.join(SEPARATOR, values));
    }

    private void notifyRemoved(final AuthToken token) {
        // Taking the listener out of the map is what keeps it to one call; an exception it throws
        // reaches the caller after the save.
        final IAuthTokenRemovedListener listener = listeners.remove(token);
        if (listener != null) {
            listener.authTokenRemoved(token);
        }
    }

    private Storage storage() {
        if (storage == null) {
            // If the supplier throws, storage stays null and the next call tries again.
            storage = storageSupplier.get();
        }
        return storage;
    }

    /** The UDB, looked up on first use, so the store can be made before the UDB starts. */
    private static Storage udbStorage() {
        final UniversalStorageService udb = DependencyInjectionBridge.getDependency(UniversalStorageService.class);
        // Forwards each call unchanged to the UDB service found when storage() first runs.
        return new Storage() {
            @Override
            public Optional<String> getPropertyString(final String key) {
                return udb.getPropertyString(key);
            }

            @Override
            public void setPropertyString(final String key, final String value) {
                udb.setPropertyString(key, value);
            }

            @Override
            public void removeProperty(final String key) {
                udb.removeProperty(key);
            }
        };
    }

    /** The part of the universal storage (UDB) the store keeps its tokens in. */
    interface Storage {
        Optional<String> getPropertyString(String key);

        void setPropertyString(String key, String value);

        void removeProperty(String key);
    }

    /** One HTTP token; two tokens are equal when their values are. */
    public static final class AuthToken {
        private final String value;

        public AuthToken(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(final Object o) {
            // Two tokens with null values are equal, and hashCode agrees by giving 0 for null.
            return o instanceof AuthToken && Objects.equals(value, ((AuthToken) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }

    /** Told when a token leaves the store. */
    public interface IAuthTokenRemovedListener {
        void authTokenRemoved(AuthToken token);
    }
}
