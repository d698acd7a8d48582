/*
 * Binds the native watcher's C functions through JNA, which looks them up by these exact method
 * names. UserActivityWatcherServiceImpl supplies the log callback passed to
 * SetUawLogCallbackHandler, and LibUaw offers the same calls on macOS.
 */
package com.renrilin.service.useractivity;

import com.renrilin.os.ICPNative;
import com.sun.jna.Library;

/**
 * The user-activity watcher functions of the native library (Windows and Linux). The watcher
 * reports through the state handler when the user goes absent (idle past the idle delay) or comes
 * back; a forced status overrides that for a number of seconds or until cleared. Handlers given to
 * it must stay referenced while registered.
 */
public interface UawCPNative extends Library {

	void SetUawLogCallbackHandler(ICPNative.LogCallbackHandler callbackFunc);

	void StartUserActivityWatcher(boolean isRootInstall);

	void StopUserActivityWatcher();

	void SetUserActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler handler);

	void SetUserActivityWatcherIdleDelay(int seconds);

	void ForceUserActivityWatcherStatus(boolean isPresent, int seconds);

	void ForceUserActivityWatcherClear();
}
