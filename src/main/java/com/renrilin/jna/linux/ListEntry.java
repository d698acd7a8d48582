/*
 * Wraps the native list-entry handle so that libudev's list can be walked by reading getName and
 * moving on with getNext until null.
 */
package com.renrilin.jna.linux;

/**
 * One entry of a libudev list; for an Enumerate the name is a device's syspath. The list belongs to
 * the object that returned it, so read it before closing that object. An empty list is null.
 */
public class ListEntry extends UdevLibrary.udev_list_entry {

	public static ListEntry create(UdevLibrary.udev_list_entry entry) {
		// Null stays null, which is how both the end of the list and an empty list reach the
		// caller.
		return entry == null ? null : new ListEntry(entry);
	}

	private ListEntry(UdevLibrary.udev_list_entry entry) {
		super(entry.getPointer());
	}

	public String getName() {
		return UdevLibrary.udev_list_entry_get_name(this);
	}

	/** The following entry, or null at the end of the list. */
	public ListEntry getNext() {
		return create(UdevLibrary.udev_list_entry_get_next(this));
	}
}
