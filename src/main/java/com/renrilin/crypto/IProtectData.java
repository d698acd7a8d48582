/*
 * Declares a reversible pair of calls: protect turns bytes into a stored form, and unprotect takes
 * that form back to the bytes.
 */
package com.renrilin.crypto;

import java.security.GeneralSecurityException;

/**
 * Protects data kept on disk so that it can only be read back on this device (or by this account).
 */
public interface IProtectData {
    byte[] protect(byte[] data) throws GeneralSecurityException;

    /**
     * @throws GeneralSecurityException when the data was not protected with this protector's key or was changed
     */
    byte[] unprotect(byte[] protectedData) throws GeneralSecurityException;
}
