/*
 * Checks AuthTokenStore's persistence and size limit through an in-memory storage shared by every
 * store in a test. Each store is built with a maximum token count and a supplier of that storage.
 * HttpTokenAuthorizer loads stored tokens on start only when auto-login is on. Going over the
 * maximum drops the oldest token and tells that token's registered listener.
 */
package com.ixlatra.service.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ui.http.AuthTokenStore.AuthToken;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AuthTokenStoreTest {
    private final UiServerTest.MemoryStorage udb = new UiServerTest.MemoryStorage();

    @Test
    void storedTokensAreLoadedBackOnlyWithAutoLogin() {
        // A token made by one authorizer is written to the shared storage, where a later
        // authorizer on a fresh store can find it.
        AuthToken token = new HttpTokenAuthorizer(new AuthTokenStore(100, () -> udb)).createToken();

        HttpTokenAuthorizer restarted = new HttpTokenAuthorizer(new AuthTokenStore(100, () -> udb));
        restarted.start(true);
        assertTrue(restarted.isTokenValid(token.getValue()));

        HttpTokenAuthorizer withoutAutoLogin = new HttpTokenAuthorizer(new AuthTokenStore(100, () -> udb));
        withoutAutoLogin.start(false);
        // Without auto-login the stored token is not loaded, and the storage is left empty
        // afterwards.
        assertFalse(withoutAutoLogin.isTokenValid(token.getValue()));
        assertTrue(udb.values.isEmpty());
    }

    @Test
    void theOldestTokenIsDroppedBeyondTheMaximumAndItsListenerTold() {
        // Maximum of 2: the third add pushes out the oldest, a1.
        AuthTokenStore store = new AuthTokenStore(2, () -> udb);
        List<AuthToken> removed = new ArrayList<>();
        AuthToken first = new AuthToken("a1");
        store.add(first);
        store.registerAuthTokenRemovedListener(first, removed::add);
        store.add(new AuthToken("b2"));
        store.add(new AuthToken("c3"));

        // Lookups use new AuthToken instances with the same value, so contains matches by value.
        assertFalse(store.contains(new AuthToken("a1")));
        assertTrue(store.contains(new AuthToken("c3")));
        assertEquals(List.of(first), removed);
        // The storage keeps the surviving values comma-joined in the order they were added.
        assertEquals("b2,c3", udb.values.get(AuthTokenStore.STORAGE_KEY));
    }
}
