package com.renrilin.licensedfeature;

/**
 * A feature that only a licence the authority granted turns on; the licence names it by its constant's name.
 */
public enum LicensedFeature {
    /** Restoring Windows user settings with the User State Migration Tool during a device migration. */
    USMT_INTEGRATION
}
