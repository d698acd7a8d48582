/*
 * An idle service that stores the authority's sign-in rules as Gson JSON in one storage property.
 * It parses them back on each call and keeps no copy in memory. Start and stop do no work.
 */
package com.renrilin.service.storage;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.Gson;

import jakarta.inject.Inject;

/** The authorized tier's keeper of the authority's sign-in rules, stored in the UDB across restarts. */
public class AuthorizedService extends AbstractIdleService implements IAuthorizedService {
    static final String AUTH_RULES = "authRules";
    private static final Gson GSON = new Gson();

    private final UniversalStorageService storage;

    @Inject
    public AuthorizedService(UniversalStorageService storage) {
        this.storage = storage;
    }

    /** The stored rules, or null when none were stored. */
    public AuthorizeRules getAuthRules() {
        // Parses on every call, so each caller gets a new object. Stored text that Gson cannot
        // parse throws rather than giving null.
        return storage.getPropertyString(AUTH_RULES).map(json -> GSON.fromJson(json, AuthorizeRules.class)).orElse(null);
    }

    public void setAuthRules(AuthorizeRules rules) {
        // Passing null stores the JSON text null, which getAuthRules reads back as null.
        storage.setPropertyString(AUTH_RULES, GSON.toJson(rules));
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
