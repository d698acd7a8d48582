/*
 * Binds libudev's C functions as static native methods of this class, one Java method per C
 * function of the same name, and gives each C handle its own Java type so handles cannot be mixed
 * up. A device list is read by creating an enumerate, adding matches, scanning, and then walking
 * list entries. A monitor is created from netlink, filtered, enabled and then asked for devices.
 * libudev counts references, so each handle from a new or ref call needs its matching unref.
 */
package com.renrilin.jna.linux;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Direct JNA mapping of the system libudev (libudev.so.1). The handle types are pointer types with
 * a no-arg constructor, which JNA uses for return values, and a pointer constructor for the
 * wrappers that extend them (LibUdev, Device, Enumerate, Monitor, ListEntry). A NULL return comes
 * back as null.
 */
public final class UdevLibrary {

	static {
		// Loads the library by its base name when the class initialises and binds every native
		// method below to it; without libudev, the first use of this class fails.
		Native.register("udev");
	}

	private UdevLibrary() {
	}

	/** struct udev, a library context. */
	public static class udev extends PointerType {
		public udev() {
		}

		public udev(Pointer pointer) {
			super(pointer);
		}
	}

	/** struct udev_device. */
	public static class udev_device extends PointerType {
		public udev_device() {
		}

		public udev_device(Pointer pointer) {
			super(pointer);
		}
	}

	/** struct udev_enumerate. */
	public static class udev_enumerate extends PointerType {
		public udev_enumerate() {
		}

		public udev_enumerate(Pointer pointer) {
			super(pointer);
		}
	}

	/** struct udev_monitor. */
	public static class udev_monitor extends PointerType {
		public udev_monitor() {
		}

		public udev_monitor(Pointer pointer) {
			super(pointer);
		}
	}

	/** struct udev_list_entry, owned by the object whose list it is. */
	public static class udev_list_entry extends PointerType {
		public udev_list_entry() {
		}

		public udev_list_entry(Pointer pointer) {
			super(pointer);
		}
	}

	public static native udev udev_new();

	public static native udev udev_ref(udev udev);

	public static native udev udev_unref(udev udev);

	public static native udev udev_device_get_udev(udev_device device);

	public static native udev_device udev_device_new_from_syspath(udev udev, String syspath);

	/**
	 * JNA copies the returned C string into a Java String, so the value outlives the device; a
	 * missing property comes back as null.
	 */
	public static native String udev_device_get_property_value(udev_device device, String key);

	public static native String udev_device_get_action(udev_device device);

	public static native String udev_device_get_sysattr_value(udev_device device, String sysattr);

	public static native String udev_device_get_devnode(udev_device device);

	public static native String udev_device_get_devtype(udev_device device);

	public static native udev_device udev_device_unref(udev_device device);

	public static native udev_enumerate udev_enumerate_new(udev udev);

	/**
	 * The int results follow libudev: zero on success, a negative errno on failure.
	 */
	public static native int udev_enumerate_add_match_subsystem(udev_enumerate enumerate, String subsystem);

	public static native int udev_enumerate_scan_devices(udev_enumerate enumerate);

	public static native udev_list_entry udev_enumerate_get_list_entry(udev_enumerate enumerate);

	public static native udev_enumerate udev_enumerate_unref(udev_enumerate enumerate);

	public static native udev_list_entry udev_list_entry_get_next(udev_list_entry entry);

	public static native String udev_list_entry_get_name(udev_list_entry entry);

	/**
	 * The name selects the event source: udev for events after udev has processed them, or kernel
	 * for raw ones.
	 */
	public static native udev_monitor udev_monitor_new_from_netlink(udev udev, String name);

	public static native int udev_monitor_filter_add_match_subsystem_devtype(udev_monitor monitor, String subsystem,
			String devtype);

	public static native int udev_monitor_enable_receiving(udev_monitor monitor);

	/**
	 * Returns null when no device is ready to be received.
	 */
	public static native udev_device udev_monitor_receive_device(udev_monitor monitor);

	public static native udev_monitor udev_monitor_unref(udev_monitor monitor);
}
