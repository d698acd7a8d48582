/*
 * Owns one reference to a libudev context, taken from udev_new via create or from another handle
 * such as Device.getUdev. close releases that reference once. The context is the argument to the
 * Enumerate, Monitor and Device factories.
 */
package com.renrilin.jna.linux;

import com.renrilin.utils.CleanerSupport;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;

@CleanupObligation
public class LibUdev extends UdevLibrary.udev implements AutoCloseable {

	private final Cleaner.Cleanable cleanable = CleanerSupport.registerCloseable(this);
	private volatile boolean closed = false;

	public static LibUdev create() {
		return new LibUdev(UdevLibrary.udev_new());
	}

	public LibUdev(UdevLibrary.udev udev) {
		super(udev.getPointer());
	}

	@Override
	@DischargesObligation
	public void close() {

		if (closed) {
			return;
		}

		try {

			UdevLibrary.udev_unref(this);

		} finally {

			closed = true;
			cleanable.clean();

		}

	}

}
