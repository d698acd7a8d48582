package com.renrilin.os.mac;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface MacCPNative extends Library {

    boolean isRunningOnBattery();
    int batteryCharge();

    // MacNetworkInfo isn't a direct java class, it just represents a pointer to a native network info object
    Pointer cp_network_info_create();
    boolean cp_network_info_is_low_data_network(Pointer network_info);
    /**
     * Pair each cp_network_info_create with one free, and do not use the pointer afterwards.
     */
    void cp_network_info_free(Pointer network_info);

    // Returns String
    Pointer getActiveConsoleUserHomeDirectory();
    void freeString(Pointer string);
}
