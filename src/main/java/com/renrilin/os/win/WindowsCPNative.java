/*
 * JNA binding for Windows native calls that adds the VSS, user-session and activity interfaces to
 * battery, metered-network, binary/publisher and proxy queries; string results come back as raw
 * native pointers, with FreePointer for release.
 */
package com.renrilin.os.win;

import com.renrilin.os.ICPNative;
import com.renrilin.service.useractivity.UawCPNative;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * Interface into Windows-specific native methods
 */
public interface WindowsCPNative extends IVssWin32Api, UserSessionCPNative, UawCPNative, Library {

    void SetLogCallbackHandler(ICPNative.LogCallbackHandler callbackFunc);

    boolean IsRunningOnBattery();
    int GetBatteryCharge();

    boolean IsMeteredNetwork();

    boolean VerifyBinary(String file, String publisher);

    // Returns String
    Pointer GetAutoProxyConfigUrl(boolean forceFetch);

    // Returns String
    Pointer GetActiveConsoleUserHomeDirectory();
    void FreePointer(Pointer pointer);

}
