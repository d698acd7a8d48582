/*
 * An authorized-tier service with no startup or shutdown work; it only joins the tier's service
 * lifecycle and moves through its states.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The authorized tier's UI customization service. */
public class CustomizationAuthorizedService extends AbstractIdleService implements IAuthorizedService {
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
