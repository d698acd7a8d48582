/*
 * Read-only pair of identifiers; implementations supply both values, and nothing here stores or
 * checks them.
 */
package com.renrilin.backup.identity;

/**
 * Whose backup this is: the user and this computer's guid.
 */
public interface IBackupIdentity {
    int getUserId();

    long getGuid();
}
