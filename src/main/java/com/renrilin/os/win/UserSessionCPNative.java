package com.renrilin.os.win;

import com.sun.jna.Library;

/**
 * The user-session functions of the Windows native library. Nothing calls one yet.
 */
public interface UserSessionCPNative extends Library {
}
