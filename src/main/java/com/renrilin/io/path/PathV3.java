/*
 * Extends Path with the plan a path was backed up under. Its constructors cover paths read from
 * outside, plain selected paths, and an existing path moved to a new location.
 */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;

/**
 * A path of the version 3 backup engine, which also knows the plan it was backed up under.
 */
public class PathV3 extends Path {
    private static final long serialVersionUID = 1L;

    private final PlanUid planUid;

    /**
     * @param planUid the plan the path was backed up under, or null when unknown
     * @param isFolder null counts as a file
     * @param selected null counts as selected
     */
    public PathV3(String path, PlanUid planUid, Boolean isFolder, Boolean selected) {
        // The case flag is always this computer's default here; only the copy constructor takes it
        // as an argument.
        super(path, Boolean.TRUE.equals(isFolder), selected == null || selected, isCaseSensitiveByDefault());
        this.planUid = planUid;
    }

    /**
     * A selected path without a plan.
     */
    public PathV3(String safePath, boolean isDirectory) {
        this(safePath, null, isDirectory, true);
    }

    /**
     * The same file at another location: folder flag, selection and plan are kept.
     */
    public PathV3(Path original, String newPath, boolean caseSensitive) {
        super(newPath, original.isDirectory(), original.isSelected(), caseSensitive);
        // A plain Path has no plan, so its copy gets null.
        this.planUid = original instanceof PathV3 v3 ? v3.planUid : null;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }
}
