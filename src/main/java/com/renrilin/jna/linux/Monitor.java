/*
 * Wraps a libudev netlink monitor that reports device events. The expected order is create, add
 * subsystem filters, enableReceiving, then call receiveDevice for each event, and finally close to
 * drop the native reference.
 */
package com.renrilin.jna.linux;

import com.renrilin.utils.CleanerSupport;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;
import java.util.Objects;

@CleanupObligation
public class Monitor extends UdevLibrary.udev_monitor implements AutoCloseable {

	/**
	 * toString gives the netlink source name passed to udev_monitor_new_from_netlink. kernel
	 * delivers raw kernel events; udev delivers events after udev rules have run.
	 */
	public enum Source {
		KERNEL("kernel"),
		UDEV("udev");

		private String string;

		private Source(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	public static Monitor create(LibUdev udev, Source source) {

		Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");

		return new Monitor(UdevLibrary.udev_monitor_new_from_netlink(udev, source.toString()));

	}

	private final Cleaner.Cleanable cleanable = CleanerSupport.registerCloseable(this);
	private volatile boolean closed = false;

	private Monitor(UdevLibrary.udev_monitor udevMonitor) {
		super(udevMonitor.getPointer());
	}

	public int addMatchSubsystemDevType(SubSystem subSystem, String devType) {

		return UdevLibrary.udev_monitor_filter_add_match_subsystem_devtype(this, subSystem.toString(), devType);

	}

	public int enableReceiving() {

		return UdevLibrary.udev_monitor_enable_receiving(this);

	}

	/**
	 * Returns null when libudev yields no device, because Device.create maps a null handle to
	 * null. The caller must close each non-null Device.
	 */
	public Device receiveDevice() {

		return Device.create(UdevLibrary.udev_monitor_receive_device(this));

	}

	@Override
	@DischargesObligation
	public void close() {

		if (closed) {
			return;
		}

		try {

			UdevLibrary.udev_monitor_unref(this);

		} finally {

			closed = true;
			cleanable.clean();

		}

	}

}
