/*
 * Maps a configured name, compared case-insensitively, to a new IMutingDevice and logs which class
 * was chosen.
 */
package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.Application;

/**
 * Creates a muting device by its [sound] android_muting_device_name: "android", "audiofocus",
 * "intent" or "empty". Any other name, or none, gives the android device.
 */
public final class MutingDeviceFactory {
	private static final String logname = "MutingDeviceFactory";

	private MutingDeviceFactory() {
	}

	public static IMutingDevice createMutingDevice(final String name) {
		final IMutingDevice device;
		if ("audiofocus".equalsIgnoreCase(name)) {
			device = new AudioFocusMutingDevice();
		} else if ("intent".equalsIgnoreCase(name)) {
			device = new IntentMutingDevice();
		} else if ("empty".equalsIgnoreCase(name)) {
			device = new EmptyMutingDevice();
		} else {
			// A null name also lands here and is logged as unknown ("unknown muting device
			// 'null'"); an explicit "android" is not logged.
			if (!"android".equalsIgnoreCase(name)) {
				Application.D2(logname, "unknown muting device '" + name + "', using android");
			}
			device = new AndroidMutingDevice();
		}
		// The simple class name shows which branch was taken, e.g. AudioFocusMutingDevice for
		// "AUDIOFOCUS".
		Application.D3(logname, "MutingDevice: " + device.getClass().getSimpleName());
		return device;
	}
}
