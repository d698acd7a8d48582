/*
 * Watches for user input on macOS through JNA: initialize loads CoreGraphics, start launches one
 * daemon thread, and stop ends that thread and joins it. The thread checks once a second while
 * holding this object's lock and calls the handler only when presence changes. Every setter takes
 * the same lock and calls notifyAll, so the thread checks again at once instead of waiting for the
 * next poll. Call initialize before start; without it, start does nothing.
 */
package com.renrilin.service.useractivity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The macOS user-activity watcher: a daemon thread that reads the time since the last input event
 * from CoreGraphics, reports the user absent once it passes the idle delay and present again on
 * input, and obeys a forced status until it expires or is cleared.
 */
public class LibUawImpl implements LibUaw {

	private static final Logger log = LoggerFactory.getLogger(LibUawImpl.class, "UAW:: ");
	private static final long POLL_MILLIS = 1000;
	private static final int COMBINED_SESSION_STATE = 0;
	private static final int HID_SYSTEM_STATE = 1;
	private static final int ANY_INPUT_EVENT = ~0;

	interface CoreGraphics extends Library {
		double CGEventSourceSecondsSinceLastEventType(int sourceStateId, int eventType);
	}

	private CoreGraphics coreGraphics;
	private int sourceState = COMBINED_SESSION_STATE;
	private ICPNative.ActivityStateChangedHandler handler;
	private int idleDelaySeconds = 600;
	/**
	 * Null means no forced status. While a status is forced, a forcedUntil of 0 means it holds
	 * until forceClear.
	 */
	private Boolean forcedPresent;
	private long forcedUntil;
	/**
	 * The last state sent to the handler. start sets it to true, so a user who is idle at start is
	 * reported absent on the first poll, and a present user is not reported.
	 */
	private boolean reported;
	private Thread watcher;

	/** A root install runs outside the user's session, so it reads the hardware input state. */
	@Override
	public synchronized void initialize(boolean isRootInstall) {
		coreGraphics = Native.load("CoreGraphics", CoreGraphics.class);
		sourceState = isRootInstall ? HID_SYSTEM_STATE : COMBINED_SESSION_STATE;
	}

	@Override
	public synchronized void start() {
		if (watcher != null || coreGraphics == null) {
			return;
		}
		reported = true;
		watcher = new Thread(this::watch, "UserActivityWatcher");
		watcher.setDaemon(true);
		watcher.start();
		log.info("User activity watcher started, idle delay {} s.", idleDelaySeconds);
	}

	@Override
	public void stop() {
		final Thread stopped;
		synchronized (this) {
			stopped = watcher;
			watcher = null;
			notifyAll();
		}
		// Joining from the watcher thread itself would wait forever, for example when a handler
		// calls stop. In that case stop only clears the field, and the loop then sees this and
		// returns.
		if (stopped != null && stopped != Thread.currentThread()) {
			try {
				stopped.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public synchronized void setActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler handler) {
		this.handler = handler;
	}

	@Override
	public synchronized void setUserIdleDelay(int seconds) {
		if (seconds > 0) {
			idleDelaySeconds = seconds;
			notifyAll();
		}
	}

	@Override
	public synchronized void forceStatus(boolean isPresent, int seconds) {
		forcedPresent = isPresent;
		// For example, seconds 30 at time T sets forcedUntil to T + 30000, while 0 keeps the
		// status until forceClear.
		forcedUntil = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
		notifyAll();
	}

	@Override
	public synchronized void forceClear() {
		forcedPresent = null;
		notifyAll();
	}

	private void watch() {
		final Thread self = Thread.currentThread();
		while (true) {
			final boolean present;
			final ICPNative.ActivityStateChangedHandler toCall;
			synchronized (this) {
				// Ends this thread once stop has cleared the field or a later start has set a
				// different thread.
				if (watcher != self) {
					return;
				}
				if (forcedPresent != null && forcedUntil != 0 && System.currentTimeMillis() >= forcedUntil) {
					forcedPresent = null;
				}
				present = forcedPresent != null ? forcedPresent
						: coreGraphics.CGEventSourceSecondsSinceLastEventType(sourceState, ANY_INPUT_EVENT) < idleDelaySeconds;
				// When nothing changed, wait releases the lock so setters can run, and their
				// notifyAll ends the wait early.
				if (present == reported) {
					try {
						wait(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				reported = present;
				toCall = handler;
			}
			// The handler runs outside the lock, so it can call back into this object, including
			// stop, without blocking on the lock.
			log.info("User is {}.", present ? "present" : "absent");
			if (toCall != null) {
				toCall.handleStateChange(present);
			}
		}
	}
}
