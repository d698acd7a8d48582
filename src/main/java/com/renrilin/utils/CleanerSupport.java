/*
 * Registers a leak check with one shared Cleaner thread and returns a Cleanable that first marks
 * the object closed, then runs and deregisters that check.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches closeable objects that hold native resources. The owner calls clean() on the returned
 * Cleanable in its close(); an object that is garbage collected without that call is logged as a
 * leak. The action holds only the class name, never the object, and releases nothing itself, so a
 * closed resource is never released twice.
 */
public final class CleanerSupport {

	private static final Logger log = LoggerFactory.getLogger(CleanerSupport.class);
	private static final Cleaner CLEANER = Cleaner.create();

	private CleanerSupport() {
	}

	public static Cleaner.Cleanable registerCloseable(AutoCloseable closeable) {
		final String type = closeable.getClass().getName();
		final AtomicBoolean closed = new AtomicBoolean();
		// The action must not capture closeable, or the object would stay reachable and never be
		// collected; it captures only the type and the closed flag.
		final Cleaner.Cleanable leakCheck = CLEANER.register(closeable, () -> {
			if (!closed.get()) {
				log.warn("{} was garbage collected without close(); its native resource leaked.", type);
			}
		});
		return () -> {
			// The flag is set before clean, so the action that clean runs next logs nothing.
			closed.set(true);
			leakCheck.clean();
		};
	}
}
