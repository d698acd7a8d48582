package com.ixlatra.service.model;

/**
 * How soon a queued restore runs: restores of the first priority that has any run before the others.
 * Declared from the top priority down.
 */
public enum RestorePriority {
    /** Restores a user asked for. */
    NORMAL,
    /** Background restores, such as the full restore of a device migration. */
    LOW
}
