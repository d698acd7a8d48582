/*
 * Non-instantiable holder for a nested property container that declares the path setting that
 * moves all agent data into one folder.
 */
package com.renrilin.os;

import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/** A folder that, when set, holds all of the agent's data in place of the OS-specific locations. */
public final class ServerCommonFolders {
    private ServerCommonFolders() { }

    @PropertyContainer
    public static final class FoldersConfig {
        private FoldersConfig() { }

        /**
         * Read through a PathProperty; as requiresRestart marks, a change takes effect only after
         * the agent restarts.
         */
        @Property(name = "c42.common.data.folder", defaultValue = "", requiresRestart = true)
        @PropertyDescription("A folder that holds all of the agent's data; unset for the OS-specific locations")
        public static final PathProperty COMMON_DATA_FOLDER = PathProperty.create();
    }
}
