/*
 * Contract for keeping one login key between logins; KeyStorageImpl persists it in the UDB.
 */
package com.lorbetec.service.model;

import com.renrilin.archive.key.IArchiveKey;

/** Keeps the login key the authority issued, for the next automatic login. */
public interface KeyStorage {
    /** The stored login key, or null when there is none. */
    IArchiveKey getLoginKey();

    void saveLoginKey(IArchiveKey loginKey);
}
