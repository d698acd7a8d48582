/*
 * Declares Java-side watcher calls that match the native library's functions one for one;
 * LibUawImpl implements them by polling CoreGraphics.
 */
package com.renrilin.service.useractivity;

import com.renrilin.os.ICPNative;

/**
 * The user-activity watcher where it runs in Java (macOS): the same contract as the native watcher
 * of {@link UawCPNative}.
 */
public interface LibUaw {

	void initialize(boolean isRootInstall);

	void start();

	void stop();

	void setActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler handler);

	/**
	 * In LibUawImpl a value of 0 or less is ignored and the earlier delay is kept.
	 */
	void setUserIdleDelay(int seconds);

	/** Holds the status for the given seconds, or until cleared when seconds is 0 or less. */
	void forceStatus(boolean isPresent, int seconds);

	void forceClear();
}
