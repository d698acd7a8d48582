/*
 * Exercises the libudev wrappers against the host. The enumerator's list of block devices is
 * compared with the entries of /sys/class/block, and each device's properties are checked against
 * its own getters. A second test sets up a monitor for disk events. Every handle is closed by
 * try-with-resources, with devices closed before the enumerator and context that produced them.
 */
package com.renrilin.jna.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

/** The udev wrappers against this machine's libudev and /sys. */
@EnabledOnOs(OS.LINUX)
class UdevTest {

	@Test
	void enumerateListsThisMachinesBlockDevices() {
		Set<String> names = new TreeSet<>();
		try (LibUdev udev = LibUdev.create(); Enumerate enumerate = Enumerate.create(udev)) {
			// The wrappers return libudev's integer status, where 0 means success.
			assertEquals(0, enumerate.addMatchSubSystem(SubSystem.BLOCK));
			assertEquals(0, enumerate.scanDevices());
			// Entries form a linked list ending in null, and each name is a sysfs path whose last
			// segment is the device name.
			for (ListEntry entry = enumerate.getListEntry(); entry != null; entry = entry.getNext()) {
				try (Device device = Device.newFromSysPath(udev, entry.getName())) {
					names.add(new File(entry.getName()).getName());
					assertEquals("block", device.getPropertyValue(Device.Property.SUBSYSTEM));
					assertEquals(device.getDevNode(), device.getPropertyValue(Device.Property.DEVNAME));
					assertEquals(device.getDevType(), device.getPropertyValue(Device.Property.DEVTYPE));
					// The size attribute must be a plain decimal number.
					assertTrue(device.getAttributeValue(Device.Attribute.SIZE).matches("\\d+"));
				}
			}
		}
		String[] sysBlock = new File("/sys/class/block").list();
		// File.list gives null when the directory is absent, and that case is compared as an empty
		// set.
		assertEquals(new TreeSet<>(Arrays.asList(sysBlock == null ? new String[0] : sysBlock)), names);
	}

	@Test
	void monitorIsCreatedAndEnablesReceiving() {
		try (LibUdev udev = LibUdev.create(); Monitor monitor = Monitor.create(udev, Monitor.Source.UDEV)) {
			// Only block devices of type disk are matched before receiving is enabled.
			assertEquals(0, monitor.addMatchSubsystemDevType(SubSystem.BLOCK, "disk"));
			assertEquals(0, monitor.enableReceiving());
			try (Device event = monitor.receiveDevice()) {
				// Non-blocking: null unless a block device event is already waiting.
				assertTrue(event == null || event.getAction() != null);
			}
		}
	}
}
