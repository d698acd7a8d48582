/*
 * An idle Guava service of the authorized tier that is registered as the migration service, with
 * startup and shutdown that change no state. Its properties hold the install folder of the User
 * State Migration Tool.
 */
package com.ixlatra.service.migration;

import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The authorized tier's migration service; it holds where the User State Migration Tool is installed.
 */
@AuthScope
public class MigrationService extends AbstractIdleService implements IMigrationService, IAuthorizedService {

    /**
     * A holder of static properties that cannot be instantiated. USMTArgumentsBuilder reads
     * USMT_PATH each time it builds a command line, so a changed value takes effect at the next
     * build.
     */
    @PropertyContainer
    public static final class Properties {
        private Properties() { }

        /** The folder holding ScanState.exe and LoadState.exe; unset when USMT is not installed. */
        @Property(name = "c42.user.migration.usmtBinPath")
        @PropertyDescription("The folder of the User State Migration Tool (ScanState.exe, LoadState.exe)")
        public static final PathProperty USMT_PATH = PathProperty.create();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
