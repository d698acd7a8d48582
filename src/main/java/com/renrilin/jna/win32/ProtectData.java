/*
 * Wraps JNA's Crypt32Util calls to CryptProtectData and CryptUnprotectData and turns their
 * Win32Exception into the GeneralSecurityException the interface declares.
 */
package com.renrilin.jna.win32;

import com.renrilin.crypto.IProtectData;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.security.GeneralSecurityException;

/**
 * Protects data with the Windows Data Protection API (DPAPI), bound to the account the agent runs as.
 * Windows only.
 */
public class ProtectData implements IProtectData {

    @Override
    public byte[] protect(byte[] data) throws GeneralSecurityException {
        try {
            // Only Win32Exception is translated; any other runtime exception from the call
            // propagates unchanged.
            return Crypt32Util.cryptProtectData(data);
        } catch (Win32Exception e) {
            throw new GeneralSecurityException("CryptProtectData failed", e);
        }
    }

    @Override
    public byte[] unprotect(byte[] protectedData) throws GeneralSecurityException {
        try {
            // Bytes protected under another account, or altered bytes, make the call fail and so
            // surface as GeneralSecurityException.
            return Crypt32Util.cryptUnprotectData(protectedData);
        } catch (Win32Exception e) {
            throw new GeneralSecurityException("CryptUnprotectData failed", e);
        }
    }
}
