/*
 * Lists the subsystems the udev code can match; each constant carries its udev string.
 */
package com.renrilin.jna.linux;

/**
 * A udev subsystem to match; toString() is its udev name.
 */
public enum SubSystem {
	BLOCK("block");

	private final String string;

	SubSystem(String string) {
		this.string = string;
	}

	@Override
	public String toString() {
		return string;
	}
}
