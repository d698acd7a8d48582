/*
 * Wraps a native libudev device handle and releases its reference on close. Instances come from
 * create, newFromSysPath or a Monitor, and each route turns a null native result into null.
 * Lookups pass enum-backed key strings to the matching libudev getter.
 */
package com.renrilin.jna.linux;

import com.renrilin.utils.CleanerSupport;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;
import java.util.Objects;

@CleanupObligation
public class Device extends UdevLibrary.udev_device implements AutoCloseable {

	/**
	 * Each constant's toString yields the udev property key that getPropertyValue passes to
	 * libudev. For example, VENDOR gives ID_VENDOR.
	 */
	public enum Property {
		BUS("ID_BUS"),
		DEVICE_MAPPER_ACTIVE("DM_ACTIVATION"),
		DEVICE_MAPPER_NAME("DM_NAME"),
		DEVICE_MAPPER_UUID("DM_UUID"),
		DEVLINKS("DEVLINKS"),
		DEVNAME("DEVNAME"),
		DEVPATH("DEVPATH"),
		DEVTYPE("DEVTYPE"),
		FILESYSTEM_LABEL("ID_FS_LABEL"),
		FILESYSTEM_TYPE("ID_FS_TYPE"),
		FILESYSTEM_UUID("ID_FS_UUID"),
		MAJOR("MAJOR"),
		MINOR("MINOR"),
		MODEL("ID_MODEL"),
		MODEL_ENCODED("ID_MODEL_ENC"),
		MODEL_ID("ID_MODEL_ID"),
		PATH("ID_PATH"),
		PATH_TAG("ID_PATH_TAG"),
		PARTITION_ENTRY_SCHEME("ID_PART_ENTRY_SCHEME"),
		PARTITION_ENTRY_TYPE("ID_PART_ENTRY_TYPE"),
		PARTITION_ENTRY_UUID("ID_PART_ENTRY_UUID"),
		REVISION("ID_REVISION"),
		SERIAL("ID_SERIAL"),
		SERIAL_SHORT("ID_SERIAL_SHORT"),
		SCSI("ID_SCSI"),
		SUBSYSTEM("SUBSYSTEM"),
		TAGS("TAGS"),
		TYPE("ID_TYPE"),
		USB_DRIVER("ID_USB_DRIVER"),
		USB_INTERFACES("ID_USB_INTERFACES"),
		USB_INTERFACE_NUM("ID_USB_INTERFACE_NUM"),
		USEC_INITIALIZED("USEC_INITIALIZED"),
		VENDOR("ID_VENDOR"),
		VENDOR_ENCODED("ID_VENDOR_ENC"),
		VENDOR_ID("ID_VENDOR_ID");

		private final String string;

		Property(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	/**
	 * Each constant's toString yields the sysfs attribute file name read by getAttributeValue. For
	 * example, READONLY maps to ro.
	 */
	public enum Attribute {
		CAPABILITY("capability"),
		DEVICE("dev"),
		EVENTS("events"),
		HIDDEN("hidden"),
		READONLY("ro"),
		REMOVABLE("removable"),
		SIZE("size"),
		SUBSYSTEM("subsystem"),
		UEVENT("uevent");

		private final String string;

		Attribute(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	/**
	 * Returns null instead of wrapping when libudev returns no device. Callers must null-check the
	 * results of newFromSysPath and Monitor.receiveDevice.
	 */
	public static Device create(UdevLibrary.udev_device udevDevice) {
		return udevDevice == null ? null : new Device(udevDevice);
	}

	/**
	 * Registered with CleanerSupport at construction. close runs it via clean, which under Cleaner
	 * runs its action at most once.
	 */
	private final Cleaner.Cleanable cleanable = CleanerSupport.registerCloseable(this);
	private volatile boolean closed = false;

	private Device(UdevLibrary.udev_device udevDevice) {
		super(udevDevice.getPointer());
	}

	public LibUdev getUdev() {

		// udev_ref takes an extra reference on the device's context. The returned LibUdev owns
		// that reference and must be closed separately; closing it does not touch this device.
		return new LibUdev(UdevLibrary.udev_ref(UdevLibrary.udev_device_get_udev(this)));

	}

	public static Device newFromSysPath(LibUdev udev, String syspath) {

		Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");
		return Device.create(UdevLibrary.udev_device_new_from_syspath(udev, syspath));

	}

	public String getPropertyValue(Property property) {

		return UdevLibrary.udev_device_get_property_value(this, property.toString());

	}

	public String getAction() {

		return UdevLibrary.udev_device_get_action(this);

	}

	public String getAttributeValue(Attribute attribute) {

		return UdevLibrary.udev_device_get_sysattr_value(this, attribute.toString());

	}
	
	public String getDevNode() {

		return UdevLibrary.udev_device_get_devnode(this);

	}

	public String getDevType() {
		return UdevLibrary.udev_device_get_devtype(this);
	}

	@Override
	@DischargesObligation
	public void close() {

		// A second close returns here, so the native reference is not released twice.
		if (closed) {
			return;
		}

		try {

			UdevLibrary.udev_device_unref(this);

		} finally {

			// Set in finally so the object counts as closed even if unref throws.
			closed = true;
			cleanable.clean();

		}

	}

}
