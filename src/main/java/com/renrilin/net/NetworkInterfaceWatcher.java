/*
 * Eagerly created singleton behind a private constructor; getInstance always returns the same
 * object.
 */
package com.renrilin.net;

/** Watches the device's network interfaces; the universal tier binds its one instance. */
public final class NetworkInterfaceWatcher {
    private static final NetworkInterfaceWatcher INSTANCE = new NetworkInterfaceWatcher();

    private NetworkInterfaceWatcher() { }

    public static NetworkInterfaceWatcher getInstance() {
        return INSTANCE;
    }
}
