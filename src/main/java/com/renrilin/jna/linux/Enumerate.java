/*
 * Wraps a libudev device enumeration. Add subsystem matches, call scanDevices, read the results
 * through getListEntry, then close to drop the native reference.
 */
package com.renrilin.jna.linux;

import com.renrilin.utils.CleanerSupport;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;
import java.util.Objects;

@CleanupObligation
public class Enumerate extends UdevLibrary.udev_enumerate implements AutoCloseable {

	public static Enumerate create(LibUdev udev) {

		Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");
		return new Enumerate(UdevLibrary.udev_enumerate_new(udev));

	}

	private final Cleaner.Cleanable cleanable = CleanerSupport.registerCloseable(this);
	private volatile boolean closed = false;

	public Enumerate(UdevLibrary.udev_enumerate udevEnumerate) {
		super(udevEnumerate.getPointer());
	}

	/**
	 * Returns libudev's status code: zero on success or a negative errno. Matches must be added
	 * before scanDevices to filter that scan.
	 */
	public int addMatchSubSystem(SubSystem subSystem) {

		return UdevLibrary.udev_enumerate_add_match_subsystem(this, subSystem.toString());

	}

	public int scanDevices() {

		return UdevLibrary.udev_enumerate_scan_devices(this);

	}

	public ListEntry getListEntry() {

		return ListEntry.create(UdevLibrary.udev_enumerate_get_list_entry(this));

	}

	@Override
	@DischargesObligation
	public void close() {

		// Repeated closes return early, so udev_enumerate_unref runs once.
		if (closed) {
			return;
		}

		try {

			UdevLibrary.udev_enumerate_unref(this);

		} finally {

			closed = true;
			cleanable.clean();

		}

	}

}
