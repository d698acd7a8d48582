package com.ixlatra.service.ui;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The UI service of the universal tier. */
public class UIService extends AbstractIdleService implements IUniversalService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
