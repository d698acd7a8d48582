/*
 * A universal-tier service with no start or stop work that always reports it is not processing, so
 * a login that waits on it goes ahead at once.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The universal tier's service for the UI customization an organization ships; there is none to process here. */
public class CustomizationUniversalService extends AbstractIdleService implements IUniversalService {

    /** Whether customization is being processed, during which a login waits. */
    public boolean isProcessing() {
        return false;
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
