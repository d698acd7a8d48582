/*
 * JNA binding for Linux native calls: a log-callback setter and a home-directory lookup that
 * returns a raw native string pointer, with FreeString for release.
 */
package com.renrilin.os.linux;

import com.renrilin.os.ICPNative;
import com.renrilin.service.useractivity.UawCPNative;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * Interface into Linux-specific native methods
 */
public interface LinuxCPNative extends UawCPNative, Library {

    void SetLogCallbackHandler(final ICPNative.LogCallbackHandler callbackFunc);

    // Returns String
    Pointer GetActiveConsoleUserHomeDirectory();
    void FreeString(Pointer string);

}
