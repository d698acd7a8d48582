/*
 * Decides whether the agent runs inside a Windows user session. That is the case only on Windows,
 * and only when the install is not the root, system-wide one.
 */
package com.renrilin.os.win.usersession;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/** The Windows user session the agent runs in, where it runs in one. */
public class WindowsUserSession {

    /** Whether the agent runs in a Windows user session: on Windows, and not as the system-wide service. */
    public static boolean isEnv() {
        return SystemProperties.isOs(Os.Windows) && !SystemProperties.isRootInstall();
    }
}
