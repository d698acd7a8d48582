/*
 * Migration tool types; USMT is the only one and matches MigrationConfig's default text.
 */
package com.ixlatra.common;

/** The tool a device migration uses to carry the user's settings over, as the migration config names it. */
public enum MigrationToolType {
    USMT
}
