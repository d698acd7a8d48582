/*
 * Finds the user signed in at the Windows console. It asks kernel32 for the active console session
 * id, then asks the terminal services API for that session's user and domain names, and joins them
 * when the domain is known. Every step that finds nothing yields an empty Optional rather than an
 * exception.
 */
package com.renrilin.os.win.detect;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Optional;

/**
 * Who is using this Windows computer: the user signed in at the console session.
 */
public class WinUserInformationUtility {

    /** The kernel32 call the JNA platform mappings leave out. */
    private interface ConsoleSession extends StdCallLibrary {
        /**
         * INSTANCE is created on first access. getUsername reaches it only after the Windows
         * check, so kernel32 is never loaded elsewhere.
         */
        ConsoleSession INSTANCE = Native.load("kernel32", ConsoleSession.class, W32APIOptions.DEFAULT_OPTIONS);

        int WTSGetActiveConsoleSessionId();
    }

    /**
     * The console user as {@code DOMAIN\\user} (or {@code user} without a domain); empty when nobody is signed in
     * at the console, or off Windows.
     */
    public Optional<String> getUsername() {
        if (!SystemProperties.isOs(Os.Windows)) {
            return Optional.empty();
        }
        int session = ConsoleSession.INSTANCE.WTSGetActiveConsoleSessionId();
        // 0xFFFFFFFF is -1 as a Java int, and the code reads it as no session being attached to
        // the console.
        if (session == 0xFFFFFFFF) {
            return Optional.empty();
        }
        String user = querySession(session, Wtsapi32.WTS_INFO_CLASS.WTSUserName);
        if (user == null || user.isBlank()) {
            return Optional.empty();
        }
        String domain = querySession(session, Wtsapi32.WTS_INFO_CLASS.WTSDomainName);
        return Optional.of(domain == null || domain.isBlank() ? user : domain + "\\" + user);
    }

    /**
     * Returns the session value as a string, or null when the query fails. The native buffer is
     * freed in finally, so it is released even when reading the string throws.
     */
    private static String querySession(int session, int infoClass) {
        PointerByReference buffer = new PointerByReference();
        IntByReference bytes = new IntByReference();
        if (!Wtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, session, infoClass, buffer, bytes)) {
            return null;
        }
        try {
            return buffer.getValue().getWideString(0);
        } finally {
            Wtsapi32.INSTANCE.WTSFreeMemory(buffer.getValue());
        }
    }
}
