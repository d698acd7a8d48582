/*
 * Provides the log callback that native watcher code calls with a level and a message, and routes
 * each message to this class's logger with the "UAW:: " prefix. The service's start and stop do
 * nothing.
 */
package com.renrilin.service.useractivity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The authorized tier's user-activity watcher service, and the log callback that the native watcher writes
 * through.
 */
public class UserActivityWatcherServiceImpl extends AbstractIdleService
		implements UserActivityWatcherService, IAuthorizedService {

	private static final Logger log = LoggerFactory.getLogger(UserActivityWatcherServiceImpl.class, "UAW:: ");

	/**
	 * Native watcher log lines: 0 error, 1 warn, 2 info, any other level debug. Static so that it
	 * stays reachable while native code holds it.
	 */
	public static final ICPNative.LogCallbackHandler logCallbackHandler = (final int level, final String message) -> {
		// A null message returns before the switch, so no logger is ever given null.
		if (message == null) {
			return;
		}
		// Levels outside 0 to 2, for example 3 or -1, fall through to debug.
		switch (level) {
			case 0 -> log.error(message);
			case 1 -> log.warn(message);
			case 2 -> log.info(message);
			default -> log.debug(message);
		}
	};

	@Override
	protected void startUp() {
	}

	@Override
	protected void shutDown() {
	}
}
