/*
 * Wraps a native VSS API that may be null. Availability checks and orphan cleanup do nothing
 * without an API, and a shadow set is handed out only after a successful availability check.
 * Failures of the availability call are logged and read as unavailable.
 */
package com.renrilin.os.win.vss;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * The Volume Shadow Copy Service of Windows, through the native {@link IVssApi}. Without an API (off Windows, or
 * when the native library did not load) it is never available and touches nothing native.
 */
public class VolumeShadowService {
    private static final Logger log = LoggerFactory.getLogger(VolumeShadowService.class, " VSS::");

    private final IVssApi api;

    private VolumeShadowService(IVssApi api) {
        this.api = api;
    }

    /**
     * @param api the native API, or null
     */
    public static VolumeShadowService getInstance(IVssApi api) {
        return new VolumeShadowService(api);
    }

    public boolean isAvailable() {
        if (api == null) {
            return false;
        }
        // A link error from the native library or a runtime error is logged and becomes false, so
        // callers never see it.
        try {
            return api.VssIsAvailable();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            log.warn("VSS availability check failed: {}", e.toString());
            return false;
        }
    }

    /** Deletes the shadow copies that an earlier run left behind. */
    public void cleanup() {
        if (api == null) {
            return;
        }
        // Unlike isAvailable, this call does not catch errors, so they reach the caller.
        api.VssDeleteOrphanedSnapshots();
    }

    /**
     * A new shadow set, not open yet.
     *
     * @throws IllegalStateException when VSS is not available
     */
    public IVolumeShadowSet createVolumeShadowSet() {
        // Availability is checked natively again on every call, so each new set costs one more
        // native check.
        if (!isAvailable()) {
            throw new IllegalStateException("VSS is not available");
        }
        return new VolumeShadowSet(api);
    }
}
