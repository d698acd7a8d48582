/*
 * Checks a feature against the feature names in the current licence; it runs as an idle service
 * with nothing to start or stop.
 */
package com.renrilin.licensedfeature;

import com.ixlatra.common.License;
import com.ixlatra.service.CPService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

/**
 * Answers which licensed features this device may use, from the licence the authority sent at the last login.
 * Without a licence nothing is licensed.
 */
@AuthScope
public class LicensedFeatureService extends AbstractIdleService implements IAuthorizedService {
    private final CPService app;

    @Inject
    public LicensedFeatureService(final CPService app) {
        this.app = app;
    }

    public boolean isLicensed(final LicensedFeature feature) {
        // The licence is fetched on every call, so whatever licence the app holds at that moment
        // decides.
        final License license = app.getLicense();
        // Names must match the enum constant exactly, e.g. USMT_INTEGRATION.
        return license != null && license.getFeatures().contains(feature.name());
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
