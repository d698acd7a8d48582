/*
 * A runtime command that deletes the stored fallback-address property from the universal storage
 * service and returns nothing.
 */
package com.ixlatra.service.authorityAddressFallback;

import com.ixlatra.service.CPService;
import com.renrilin.service.RuntimeCmd;
import com.renrilin.service.storage.UniversalStorageService;
import com.ixlatra.service.DependencyInjectionBridge;

/**
 * After a login, forgets the fallback addresses kept for reaching the authority of another cloud: the
 * authority just answered at its own address.
 */
public class ClearAuthorityFallbackAddressesCmd implements RuntimeCmd<Void> {
    /**
     * This is the key of the storage property the command removes, visible to the rest of the
     * package.
     */
    static final String FALLBACK_ADDRESSES = "authorityFallbackAddresses";

    private final String cloudType;

    public ClearAuthorityFallbackAddressesCmd(String cloudType) {
        this.cloudType = cloudType;
    }

    @Override
    public Void run(CPService app) {
        // The storage service comes from the newest injector, so running this before any injector
        // is set throws IllegalStateException.
        DependencyInjectionBridge.getDependency(UniversalStorageService.class).removeProperty(FALLBACK_ADDRESSES);
        return null;
    }
}
