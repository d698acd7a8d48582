/*
 * Declares the platform-neutral native operations that CPNative implements. It also defines two
 * JNA callback types that native code invokes: one reports user activity changes as a boolean, the
 * other delivers log messages with a numeric level. getWindowsCPNative exposes the raw Windows
 * binding, which CPNative returns as null off Windows or when loading failed.
 */
package com.renrilin.os;

import com.renrilin.os.win.WindowsCPNative;
import com.sun.jna.Callback;

import java.util.Optional;

public interface ICPNative {
	boolean isRunningOnBattery();

	int getBatteryCharge();

	boolean isMeteredNetwork();

	boolean verifyWindowsBinary(String filePath, String signer);

	String getAutoProxyConfigUrl();

	Optional<String> getActiveConsoleUserHome();

	void setUserActivityStateChangedHandler(ActivityStateChangedHandler activityStateChangedHandler);

	void startUserActivityWatcher();

	void stopUserActivityWatcher();

	void setUserActivityWatcherIdleDelay(int seconds);

	void forceUserActivityWatcherStatus(boolean isPresent, int seconds);

	void forceUserActivityWatcherClear();

	WindowsCPNative getWindowsCPNative();

	interface ActivityStateChangedHandler extends Callback {
		void handleStateChange(boolean active);
	}

	interface LogCallbackHandler extends Callback {
		void handleLog(int level, String message);
	}

}
