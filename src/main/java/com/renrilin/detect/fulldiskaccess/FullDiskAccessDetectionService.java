/*
 * A Guava idle service for the authorized tier whose start and stop do nothing; its one working
 * piece is the static OS check.
 */
package com.renrilin.detect.fulldiskaccess;

import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's macOS Full Disk Access check. */
public class FullDiskAccessDetectionService extends AbstractIdleService implements IAuthorizedService {

    /** Full Disk Access is a macOS permission. */
    public static boolean isSupportedOs() {
        // True only on macOS.
        return SystemProperties.isOs(Os.Macintosh);
    }
    /**
     * Nothing to acquire, so starting only moves Guava's service state.
     */
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
