/*
 * Parses /proc/mounts and keeps the block-device mounts. Each one is resolved to its sysfs node
 * through NNG.GetBlockDeviceMajMin, and cid and type are read from the device directory there. An
 * unreadable file counts as absent, so failures shrink the list instead of throwing.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the cards behind the mounted file systems: each /dev/block device in /proc/mounts is
 * looked up for its major:minor numbers, and the card's CID is read from sysfs (the device itself
 * or, for a partition, its parent disk).
 */
public final class Mount {
	private final static String logname = "Mount";
	private final static String BLOCK_DEV = "/dev/block/";

	private Mount() {
	}

	/**
	 * The CIDs of the mounted cards, each once, in /proc/mounts order; empty when none. Only
	 * cards whose sysfs type is "SD" count, so built-in eMMC storage is left out.
	 */
	public static List<String> getCIDs(boolean sdOnly) {
		final List<String> cids = new ArrayList<String>();
		final String mounts;
		try {
			mounts = StreamUtility.readFile("/proc/mounts");
		} catch (Exception e) {
			Application.D2(logname, "getCIDs: /proc/mounts: " + e.getMessage());
			return cids;
		}
		for (String line : mounts.split("\n")) {
			// The first whitespace-separated field is the mounted device, e.g.
			// "/dev/block/mmcblk1p1" from "/dev/block/mmcblk1p1 /mnt/sdcard vfat rw 0 0".
			final String device = line.split("\\s+", 2)[0];
			if (!device.startsWith(BLOCK_DEV)) {
				continue;
			}
			// The lookup gets the name after /dev/block/, e.g. "mmcblk1p1".
			final NNG.MajMinNumbers mm = NNG.GetBlockDeviceMajMin(device.substring(BLOCK_DEV.length()));
			if (!mm.valid) {
				continue;
			}
			final String sysdir = "/sys/dev/block/" + mm.major + ":" + mm.minor;
			// A whole disk has device/ under its own node, while a partition's node sits inside
			// its disk's, so ../device/ reaches the disk's.
			for (String devdir : new String[] {sysdir + "/device/", sysdir + "/../device/"}) {
				final String cid = readLine(devdir + "cid");
				if (cid == null) {
					continue;
				}
				// A missing type file reads as null and so also counts as not SD.
				if (!"SD".equals(readLine(devdir + "type"))) {
					Application.D5(logname, "getCIDs: not an SD card: " + device);
				} else if (!cids.contains(cid)) {
					Application.D5(logname, "getCIDs: " + device + " cid=" + cid);
					cids.add(cid);
				}
				// The first directory with a cid decides, SD or not, so the parent is not tried
				// after a hit.
				break;
			}
		}
		return cids;
	}

	/** the file's text trimmed, or null when it cannot be read or is empty */
	private static String readLine(String path) {
		try {
			final String text = StreamUtility.readFile(path).trim();
			return text.length() == 0 ? null : text;
		} catch (Exception e) {
			return null;
		}
	}
}
