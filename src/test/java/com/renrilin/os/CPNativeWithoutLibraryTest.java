/*
 * Checks that CPNative, constructed where its native library cannot be loaded, still opens and
 * closes and answers every call with a neutral value instead of throwing.
 */
package com.renrilin.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

/** Runs in its own JVM (see pom.xml) whose jna.library.path holds no libcpnative.so. */
@EnabledOnOs(OS.LINUX)
class CPNativeWithoutLibraryTest {

	@Test
	void withoutTheLibraryEveryCallGivesTheNeutralDefault() throws Exception {
		try (CPNative cpNative = new CPNative()) {
			// The handler throws, so any watcher callback would fail the test, and start, force
			// and stop must all be quiet no-ops.
			cpNative.setUserActivityStateChangedHandler(active -> { throw new AssertionError("no watcher runs"); });
			cpNative.startUserActivityWatcher();
			cpNative.forceUserActivityWatcherStatus(false, 1);
			cpNative.stopUserActivityWatcher();

			assertEquals(Optional.empty(), cpNative.getActiveConsoleUserHome());
			assertFalse(cpNative.isRunningOnBattery());
			assertEquals(0, cpNative.getBatteryCharge());
			assertFalse(cpNative.isMeteredNetwork());
			// Binary verification succeeds rather than blocking callers, the proxy config URL is
			// an empty string rather than null, and there is no Windows counterpart.
			assertTrue(cpNative.verifyWindowsBinary("/bin/true", "anyone"));
			assertEquals("", cpNative.getAutoProxyConfigUrl());
			assertNull(cpNative.getWindowsCPNative());
		}
	}
}
