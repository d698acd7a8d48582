/*
 * Names how a user's archive data key is protected, and works out which kind applies from the keys
 * that are present.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;

/**
 * How the archive data key of a user is protected.
 */
public enum SecurityKeyType {
    /** The authority keeps the data key and gives it to the user's devices after a login. */
    AccountPassword,
    /** The data key is also kept encrypted with a password (the secure data key). */
    PrivatePassword;

    /**
     * @param dataKey the data key, or null
     * @param secureDataKey the data key encrypted with a password, or null
     * @return PrivatePassword when there is a secure data key, AccountPassword when there is only the data key,
     *         null when there is neither
     */
    public static SecurityKeyType fromKeys(final IArchiveKey dataKey, final IEncryptedArchiveKey secureDataKey) {
        // This check comes first, so a user with both keys is PrivatePassword. A secure key with a
        // null data key is PrivatePassword too.
        if (secureDataKey != null) {
            return PrivatePassword;
        }
        // With neither key the result is null, so callers must allow for an unknown protection
        // type.
        return dataKey != null ? AccountPassword : null;
    }
}
