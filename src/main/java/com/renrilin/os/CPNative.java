/*
 * Loads the platform's native helper library through JNA once per injector as a Guice singleton.
 * It exposes battery, network, proxy, binary-signature, console-user and user-activity queries
 * behind ICPNative. The constructor sets at most one of the Windows, macOS or Linux bindings. Each
 * method checks which binding is non-null; otherwise it logs at trace and returns a neutral
 * default. On macOS, user-activity calls go to a LibUaw facade, and network queries use a native
 * info object created at load time and freed in close.
 */
package com.renrilin.os;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.LinuxCPNative;
import com.renrilin.os.mac.MacCPNative;
import com.renrilin.os.win.WindowsCPNative;
import com.renrilin.service.useractivity.LibUaw;
import com.renrilin.service.useractivity.LibUawImpl;
import com.renrilin.service.useractivity.UserActivityWatcherServiceImpl;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.inject.Singleton;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.util.Optional;
import java.util.function.Consumer;

@Singleton
@CleanupObligation
public class CPNative implements ICPNative, AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(CPNative.class, "CPNATIVE:: ");

	// Platform-specific native interop
	private WindowsCPNative windowsCPNative;
	private MacCPNative macCPNative;
	/**
	 * Native network info object created on macOS in the constructor. Each low-data-network query
	 * receives it, and close frees it.
	 */
	private Pointer macNetworkInfo;
	private LinuxCPNative linuxCPNative;

	// Platform-specific Java facades
	private LibUaw libUaw = null;

	/**
	 * Kept in a static final field so the callback stays reachable while native code holds it.
	 * Levels map 0 to error, 1 to warn, 2 to info, and any other value (for example 5 or -1) to
	 * debug.
	 */
	private static final LogCallbackHandler logCallbackHandler = (final int logLevel, final String logMessage) -> {
		if (logMessage == null)
			return;  // nothing to log
		switch (logLevel) {
			case 0:
				log.error(logMessage);
				break;
			case 1:
				log.warn(logMessage);
				break;
			case 2:
				log.info(logMessage);
				break;
			default:
				log.debug(logMessage);
				break;
		}
	};

	@Override
	@DischargesObligation
	public void close() throws Exception {
		// unregister the callback handlers for windows + linux, free the mac network info
		if (windowsCPNative != null) {
			// Passing null unregisters the handlers set in the constructor, so native code no
			// longer calls back into Java.
			windowsCPNative.SetLogCallbackHandler(null);
			windowsCPNative.SetUawLogCallbackHandler(null);
		}
		if (macCPNative != null && macNetworkInfo != null) {
			macCPNative.cp_network_info_free(macNetworkInfo);
		}
		if (linuxCPNative != null) {
			linuxCPNative.SetLogCallbackHandler(null);
			linuxCPNative.SetUawLogCallbackHandler(null);
		}
	}


	public CPNative() {
		Os os = SystemProperties.getOs();
		String libraryName = getLibraryName();
		// UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly. On any
		// such failure every binding is reset to null, so construction still succeeds and all
		// methods fall back to their defaults.
		try {
			if (os == Os.Windows) {
				// Windows-specific initialization
				windowsCPNative = Native.load(libraryName, WindowsCPNative.class);
				windowsCPNative.SetLogCallbackHandler(logCallbackHandler);
				windowsCPNative.SetUawLogCallbackHandler(UserActivityWatcherServiceImpl.logCallbackHandler);
			} else if (os == Os.Macintosh) {
				// macOs-specific initialization
				macCPNative = Native.load(libraryName, MacCPNative.class);
				macNetworkInfo = macCPNative.cp_network_info_create();
				libUaw = new LibUawImpl();
				libUaw.initialize(SystemProperties.isRootInstall());
			} else if (os == Os.Linux) {
				// Linux-specific initialization
				linuxCPNative = Native.load(libraryName, LinuxCPNative.class);
				linuxCPNative.SetLogCallbackHandler(logCallbackHandler);
				linuxCPNative.SetUawLogCallbackHandler(UserActivityWatcherServiceImpl.logCallbackHandler);
			}
			log.info("Loaded {}.", libraryName);
		} catch (Exception | UnsatisfiedLinkError e) {
			windowsCPNative = null;
			// macNetworkInfo is set only after macCPNative has loaded. A failure in the LibUawImpl
			// setup therefore frees the info object through the still-loaded binding.
			if (macNetworkInfo != null) {
				macCPNative.cp_network_info_free(macNetworkInfo);
			}
			macCPNative = null;
			linuxCPNative = null;
			libUaw = null;
			System.out.println(e);
			log.warn("Unable to load {}", libraryName, e);
		}
	}

	/**
	 * Returns cpnative64 on 64-bit Windows and cpnative elsewhere. JNA then maps the name to the
	 * platform file, such as cpnative64.dll or libcpnative.so.
	 */
	private static String getLibraryName() {
		String lib = "cpnative";
		if (SystemProperties.getOs() == Os.Windows && SystemProperties.isArch64bit()) {
			lib = "cpnative64";
		}
		return lib;
	}

	@Override
	public WindowsCPNative getWindowsCPNative() {
		return windowsCPNative;
	}

	@Override
	public synchronized boolean isRunningOnBattery() {
		if (windowsCPNative != null) {
			return windowsCPNative.IsRunningOnBattery();
		} else if (macCPNative != null) {
			return macCPNative.isRunningOnBattery();
		}
		// Linux has no battery binding here, so it reaches this false default.
		log.trace("SKIP isRunningOnBattery() native call, not available on this platform.");
		return false;
	}

	@Override
	public synchronized int getBatteryCharge() {
		if (windowsCPNative != null) {
			return windowsCPNative.GetBatteryCharge();
		} else if (macCPNative != null) {
			return macCPNative.batteryCharge();
		}
		log.trace("SKIP getBatteryCharge() native call, not available on this platform.");
		return 0;
	}

	@Override
	public boolean isMeteredNetwork() {
		if (windowsCPNative != null) {
			return windowsCPNative.IsMeteredNetwork();
		} else if (macCPNative != null) {
			// Uses the info object created at load time; no Linux binding is consulted.
			return macCPNative.cp_network_info_is_low_data_network(macNetworkInfo);
		}
		log.trace("SKIP isMeteredNetwork() native call, not available on this platform.");
		return false;
	}

	@Override
	public boolean verifyWindowsBinary(String filePath, String signer) {
		if (windowsCPNative != null) {
			return windowsCPNative.VerifyBinary(filePath, signer);
		}
		// Without the binding, Windows answers false because nothing could be checked. Any other
		// platform answers true.
		if (SystemProperties.getOs() == Os.Windows) {
			log.warn("Unable to verify {}, {} is not loaded.", filePath, getLibraryName());
			return false;
		}
		log.trace("SKIP verifyWindowsBinary() native call, not available on this platform.");
		return true;
	}

	@Override
	public String getAutoProxyConfigUrl() {
		if (windowsCPNative == null) {
			log.trace("SKIP getAutoProxyConfigUrlForUser() native call, not available on this platform.");
			return "";
		}
		// JNA's Pointer.NULL is null, so the comparison below is a null check. The finally block
		// frees the native string even if reading it throws.
		Pointer autoConfigUrlPtr = Pointer.NULL;
		try {
			autoConfigUrlPtr = windowsCPNative.GetAutoProxyConfigUrl(SystemProperties.isRootInstall());
			if (autoConfigUrlPtr != Pointer.NULL) {
				return autoConfigUrlPtr.getString(0);
			} else {
				log.info("Could not find the OS proxy config URL for the current user.");
				return "";
			}
		} finally {
			windowsCPNative.FreePointer(autoConfigUrlPtr);
		}
	}

	@Override
	public synchronized Optional<String> getActiveConsoleUserHome() {
		// Tries Windows, then macOS, then Linux, each paired with the free function of its own
		// library.
		if (windowsCPNative != null) {
			return readAndFree(windowsCPNative.GetActiveConsoleUserHomeDirectory(), windowsCPNative::FreePointer);
		} else if (macCPNative != null) {
			return readAndFree(macCPNative.getActiveConsoleUserHomeDirectory(), macCPNative::freeString);
		} else if (linuxCPNative != null) {
			return readAndFree(linuxCPNative.GetActiveConsoleUserHomeDirectory(), linuxCPNative::FreeString);
		} else {
			log.trace("SKIP getActiveConsoleUserHome() native call, not available on this platform.");
			return Optional.empty();
		}
	}

	/**
	 * Reads the native string and frees it afterwards, but a null pointer returns empty without
	 * calling free. A blank value such as three spaces is still freed and is reported as empty.
	 */
	private static Optional<String> readAndFree(Pointer pointer, Consumer<Pointer> free) {
		if (pointer == null || pointer == Pointer.NULL) {
			return Optional.empty();
		}
		try {
			String value = pointer.getString(0);
			return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
		} finally {
			free.accept(pointer);
		}
	}

	@Override
	public void startUserActivityWatcher() {
		// Windows and Linux drive the native watcher and receive whether this is a root install;
		// macOS uses the LibUaw facade. With no binding loaded, this and the following activity
		// methods do nothing.
		if (windowsCPNative != null) {
			windowsCPNative.StartUserActivityWatcher(SystemProperties.isRootInstall());
		} else if (linuxCPNative != null) {
			linuxCPNative.StartUserActivityWatcher(SystemProperties.isRootInstall());
		} else if (libUaw != null) {
			libUaw.start();
		}
	}

	@Override
	public void stopUserActivityWatcher() {
		if (windowsCPNative != null) {
			windowsCPNative.StopUserActivityWatcher();
		} else if (linuxCPNative != null) {
			linuxCPNative.StopUserActivityWatcher();
		} else if (libUaw != null) {
			libUaw.stop();
		}
	}

	@Override
	public void setUserActivityStateChangedHandler(ActivityStateChangedHandler activityStateChangedHandler) {
		if (windowsCPNative != null) {
			windowsCPNative.SetUserActivityStateChangedHandler(activityStateChangedHandler);
		} else if (linuxCPNative != null) {
			linuxCPNative.SetUserActivityStateChangedHandler(activityStateChangedHandler);
		} else if (libUaw != null) {
			libUaw.setActivityStateChangedHandler(activityStateChangedHandler);
		}
	}

	@Override
	public void setUserActivityWatcherIdleDelay(int seconds) {
		if (windowsCPNative != null) {
			windowsCPNative.SetUserActivityWatcherIdleDelay(seconds);
		} else if (linuxCPNative != null) {
			linuxCPNative.SetUserActivityWatcherIdleDelay(seconds);
		} else if (libUaw != null) {
			libUaw.setUserIdleDelay(seconds);
		}
	}

	@Override
	public void forceUserActivityWatcherStatus(boolean isPresent, int seconds) {
		if (windowsCPNative != null) {
			windowsCPNative.ForceUserActivityWatcherStatus(isPresent, seconds);
		} else if (linuxCPNative != null) {
			linuxCPNative.ForceUserActivityWatcherStatus(isPresent, seconds);
		} else if (libUaw != null) {
			libUaw.forceStatus(isPresent, seconds);
		}
	}

	@Override
	public void forceUserActivityWatcherClear() {
		if (windowsCPNative != null) {
			windowsCPNative.ForceUserActivityWatcherClear();
		} else if (linuxCPNative != null) {
			linuxCPNative.ForceUserActivityWatcherClear();
		} else if (libUaw != null) {
			libUaw.forceClear();
		}
	}
}
