/*
 * Contract for the set of accepted HTTP tokens, keyed by AuthToken; besides add, remove and
 * lookup, it lets a caller hang a one-shot removal listener on a token and detach it again.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.http.AuthTokenStore.AuthToken;
import com.ixlatra.service.ui.http.AuthTokenStore.IAuthTokenRemovedListener;

/** The HTTP tokens currently accepted. */
public interface IAuthTokenStore {
    /** Replaces the tokens held with the stored ones. */
    void load();

    void add(AuthToken token);

    boolean contains(AuthToken token);

    void remove(AuthToken token);

    /** Removes every token. */
    void clear();

    /** The listener is told once when the token leaves the store. */
    void registerAuthTokenRemovedListener(AuthToken token, IAuthTokenRemovedListener listener);

    void unregisterAuthTokenRemovedListener(AuthToken token);
}
