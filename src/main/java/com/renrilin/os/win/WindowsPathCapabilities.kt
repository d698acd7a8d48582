/*
 * Reports the longest path length to allow on the running system. The registry is consulted only
 * on Windows, and every other system gets a fixed constant.
 */
package com.renrilin.os.win

import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** The longest paths the file system of this computer takes. */
object WindowsPathCapabilities {
    /** Windows without long paths. */
    private const val MAX_PATH = 260
    /** Windows with LongPathsEnabled. */
    private const val MAX_LONG_PATH = 32767
    /**
     * Used for Macintosh; any other system that is not Windows gets POSIX_PATH_MAX instead.
     */
    private const val MAC_PATH_MAX = 1024
    private const val POSIX_PATH_MAX = 4096

    /**
     * On Windows 32767 when long paths are enabled in the registry, else 260; 1024 on a Mac and 4096 on
     * other systems.
     */
    @JvmStatic
    fun getEffectiveMaxPathLength(): Int = when (SystemProperties.getOs()) {
        Os.Windows -> if (longPathsEnabled()) MAX_LONG_PATH else MAX_PATH
        Os.Macintosh -> MAC_PATH_MAX
        else -> POSIX_PATH_MAX
    }

    /**
     * Only a LongPathsEnabled value of exactly 1 counts. A missing key, a value that is not an
     * integer or any failure to read the registry gives false, which leaves the limit at 260.
     */
    private fun longPathsEnabled(): Boolean =
        try {
            Advapi32Util.registryGetIntValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Control\\FileSystem",
                "LongPathsEnabled",
            ) == 1
        } catch (e: Exception) {
            false
        }
}
