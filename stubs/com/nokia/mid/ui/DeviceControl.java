// Stand-in for the Nokia UI device API (com.nokia.mid.ui.DeviceControl), which no registry serves; the emulator has no backlight.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
