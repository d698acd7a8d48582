/*
 * Registers, as the system tray service, a class whose start-up and shut-down do nothing.
 * getSystemTrayOnStartupServiceClass returns this class itself.
 */
package com.renrilin.service.systemtray;

import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/** The universal tier's service that would show a system tray icon at start; the agent runs without a desktop of its own. */
public class SystemTrayOnStartupService extends AbstractIdleService implements IUniversalService {

    /** The service class this platform registers for the system tray. */
    public static Class<? extends SystemTrayOnStartupService> getSystemTrayOnStartupServiceClass() {
        return SystemTrayOnStartupService.class;
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
