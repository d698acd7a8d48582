/*
 * Tests CPNative on Linux in two areas. The console user's home comes from login records, so the
 * test points the C library at an empty temporary record file through utmpxname and checks that
 * nothing is found. It then writes one record for the current user and expects that user's home,
 * restoring the system file in finally. The activity watcher test queues every state the handler
 * receives and checks the order of idle, forced and expired reports.
 */
package com.renrilin.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.jna.Library;
import com.sun.jna.Native;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/** CPNative on Linux through the stand-in libcpnative.so (stubs/cpnative), which the build puts on jna.library.path. */
@EnabledOnOs(OS.LINUX)
class CPNativeTest {

	/** glibc's choice of login-records file, which the library reads in this process. */
	interface LibC extends Library {
		int utmpxname(String file);
	}

	private final BlockingQueue<Boolean> states = new LinkedBlockingQueue<>();
	/**
	 * Each reported state is queued so the test can wait for it with a timeout and see the exact
	 * order.
	 */
	private final ICPNative.ActivityStateChangedHandler handler = states::add;

	@Test
	void consoleUserHomeComesFromTheLoginRecords(@TempDir Path dir) throws Exception {
		LibC libc = Native.load("c", LibC.class);
		Path utmp = Files.createFile(dir.resolve("utmp"));
		// This switches the record file for the whole process, which is why finally undoes it.
		libc.utmpxname(utmp.toString());
		try {
			CPNative cpNative = new CPNative();
			assertEquals(Optional.empty(), cpNative.getActiveConsoleUserHome());

			// A user logged in on the local display ":0", as a display manager records it.
			ByteBuffer record = ByteBuffer.allocate(384).order(ByteOrder.nativeOrder());
			// Native byte order is used because the C library reads this buffer directly as its
			// own record layout.
			record.putShort(0, (short) 7).putInt(4, (int) ProcessHandle.current().pid());
			record.put(8, ":0".getBytes(StandardCharsets.US_ASCII));
			record.put(44, System.getProperty("user.name").getBytes(StandardCharsets.US_ASCII));
			// Writing the whole record into the file makes the next lookup find this user.
			Files.write(utmp, record.array());
			assertEquals(Optional.of(System.getProperty("user.home")), cpNative.getActiveConsoleUserHome());
		} finally {
			libc.utmpxname("/var/run/utmp");
		}
	}

	@Test
	void activityWatcherReportsIdleAndForcedStatusToTheHandler() throws Exception {
		CPNative cpNative = new CPNative();
		cpNative.setUserActivityStateChangedHandler(handler);
		// A delay of 1 lets the first idle report arrive well within the 5 second poll.
		cpNative.setUserActivityWatcherIdleDelay(1);
		cpNative.startUserActivityWatcher();
		try {
			assertEquals(false, states.poll(5, TimeUnit.SECONDS), "absent after the idle delay");
			// Forcing active with a duration of 1 reports true at once and false once that
			// duration runs out.
			cpNative.forceUserActivityWatcherStatus(true, 1);
			assertEquals(true, states.poll(5, TimeUnit.SECONDS));
			assertEquals(false, states.poll(5, TimeUnit.SECONDS), "absent again when the forced status expires");
			// With a duration of 0 the forced status has no expiry here and stays until it is
			// cleared.
			cpNative.forceUserActivityWatcherStatus(true, 0);
			assertEquals(true, states.poll(5, TimeUnit.SECONDS));
			cpNative.forceUserActivityWatcherClear();
			assertEquals(false, states.poll(5, TimeUnit.SECONDS), "absent once cleared");
		} finally {
			cpNative.stopUserActivityWatcher();
		}
		// After stopping, even a forced status produces no report within the poll.
		cpNative.forceUserActivityWatcherStatus(true, 0);
		assertNull(states.poll(700, TimeUnit.MILLISECONDS), "nothing is reported once stopped");
		// Clearing leaves no forced status behind.
		cpNative.forceUserActivityWatcherClear();
	}
}
