/*
 * Holds one backup set's selection as two path sets, the user's and the agent's, plus the user's
 * excludes and a modification time. getCombinedAgentPathSet merges the two path sets into a new
 * set. Nothing here updates lastModified on its own; only setLastModifiedToNow does.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigGroup;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.PatternListItem;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.Time;

/**
 * What a backup set backs up, and when that selection last changed.
 */
public class BackupPathsConfig extends ConfigGroup {
    /**
     * PathSetItem starts this as an empty set rather than null.
     */
    public final ConfigItem<PathSet> pathSet = new PathSetItem();
    /** Paths the agent itself adds to the set, kept apart from the user's selection. */
    public final ConfigItem<PathSet> agentManagedPathSet = new PathSetItem();
    /** The user's patterns of paths left out of the set. */
    public final PatternListItem userExcludes = new PatternListItem();
    /** Milliseconds since 1970; 0 until first set. */
    public final ConfigItem<Long> lastModified = new ConfigItem<>(Long.class, 0L);

    public void setLastModifiedToNow() {
        lastModified.setValue(Time.getNowInMillis());
    }

    /**
     * The user's selection and the agent's paths in one set.
     */
    public PathSet getCombinedAgentPathSet() {
        // A new set is built on every call, so adding paths to it never touches either stored set.
        PathSet combined = new PathSet();
        PathSet selection = pathSet.getValue();
        if (selection != null) {
            // The OS comes only from the user's selection. With no selection, the combined set
            // keeps the OS a new PathSet has.
            combined.setOs(selection.getOs());
            combined.addPaths(selection.getAllPaths());
        }
        PathSet agentManaged = agentManagedPathSet.getValue();
        if (agentManaged != null) {
            combined.addPaths(agentManaged.getAllPaths());
        }
        return combined;
    }
}
