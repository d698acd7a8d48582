/*
 * A Guava idle service for the authorized tier whose start-up and shut-down are empty, so running
 * it only changes its state.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's v3 engine data extraction. */
public class DataExtractionService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
