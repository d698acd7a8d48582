/*
 * Checks that on a non-Windows host USMT eligibility stays off whatever the licence says. The
 * licence check follows only the USMT_INTEGRATION feature. The Guice MigrationModule leaves the
 * USMT restore service unbound and reports no pending USMT restore.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.License;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.migration.MigrationModule;
import com.ixlatra.service.migration.UsmtRestorePendingCheck;
import com.renrilin.io.FileUtilityService;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.utils.SystemPropertiesService;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.lang.reflect.Proxy;
import java.util.Set;
import org.junit.jupiter.api.Test;

class UsmtEligibilityServiceTest {

    /** USMT is off on Linux whatever the licence says; the licence alone comes only from the authority's grant. */
    @Test
    void notEligibleOffWindowsAndNotLicensedWithoutTheGrant() {
        CPService app = new CPService(new String[0]);
        // Any call on this config throws, so the test fails if an eligibility check reads the
        // config instead of stopping at the OS check.
        IServiceConfig noConfig = (IServiceConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServiceConfig.class}, (proxy, method, args) -> {
                    throw new AssertionError("config read before the OS check: " + method);
                });
        UsmtEligibilityService usmt = new UsmtEligibilityService(new SystemPropertiesService(),
                new LicensedFeatureService(app), noConfig, new FileUtilityService());

        assertFalse(usmt.isWindows());
        // With no licence set, and then with a licence of no features, USMT is not licensed.
        assertFalse(usmt.isUsmtLicensed());
        app.setLicense(new License(Set.of()));
        assertFalse(usmt.isUsmtLicensed());

        app.setLicense(new License(Set.of("USMT_INTEGRATION")));
        assertTrue(usmt.isUsmtLicensed());
        // Even when licensed, eligibility, awaiting install and configured all stay false off
        // Windows, and none of them touch the config.
        assertFalse(usmt.isUsmtEligible());
        assertFalse(usmt.isAwaitingUsmtInstall());
        assertFalse(usmt.isUsmtConfigured());
    }

    /** Off Windows the USMT restore service is left out and nothing reports a pending USMT restore. */
    @Test
    void theUsmtRestoreIsOffOnLinux() {
        Injector injector = Guice.createInjector(new MigrationModule());

        assertFalse(DeviceMigrationUsmtRestoreService.isSupportedOs());
        // No binding exists for the restore service, so nothing can build it here.
        assertNull(injector.getExistingBinding(com.google.inject.Key.get(DeviceMigrationUsmtRestoreService.class)));
        // The pending check can still be injected and reports nothing pending.
        assertFalse(injector.getInstance(UsmtRestorePendingCheck.class).isRestorePending());
    }
}
