/*
 * A Guava idle service for the authorized tier whose start-up and shut-down are empty, so running
 * it only changes its state.
 */
package com.renrilin.diagnostic;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's diagnostic service. */
public class AgentDiagnosticService extends AbstractIdleService implements IAuthorizedService, IAgentDiagnosticService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
