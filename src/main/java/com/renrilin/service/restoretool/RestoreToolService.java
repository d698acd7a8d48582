/*
 * An idle service of the authorized tier with empty start and stop steps. It also holds the
 * restore tool's setting definitions in a nested class of constants.
 */
package com.renrilin.service.restoretool;

import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.setting.BooleanSetting;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The restore tool's service of the authorized tier, with its settings.
 */
public class RestoreToolService extends AbstractIdleService implements IRestoreToolService, IAuthorizedService {

    /**
     * Constants only; the private constructor prevents instances. The write-permission setting
     * defaults to false, so it is off wherever no value is stored for it.
     */
    public static final class RestoreToolSettings {
        /** Whether restores must respect the requesting user's write permissions. */
        public static final BooleanSetting WRITEPERMISSION_ENFORCEMENT_ENABLED =
            new BooleanSetting("device_restore_writePermissionEnforcementEnabled", false);

        private RestoreToolSettings() { }
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
