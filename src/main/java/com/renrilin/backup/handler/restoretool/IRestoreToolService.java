package com.renrilin.backup.handler.restoretool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The restore tool writes restored files as the user who asked for them, so a restore cannot write where
 * that user may not.
 */
public interface IRestoreToolService {
    /**
     * Whether restores must respect the requesting user's write permissions; the latest restore request
     * sets it from the general setting.
     */
    AtomicBoolean writePermissionEnforcementEnabled = new AtomicBoolean(false);
}
