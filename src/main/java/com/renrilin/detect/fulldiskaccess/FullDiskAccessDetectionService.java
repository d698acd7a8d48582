package com.renrilin.detect.fulldiskaccess;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's macOS Full Disk Access check. */
public class FullDiskAccessDetectionService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
