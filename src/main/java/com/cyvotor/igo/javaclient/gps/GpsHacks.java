/*
 * Keeps one process-wide accuracy override in two volatile fields. onNmea rewrites them from each
 * GSA sentence and clear resets them. The getters read them from any thread. Sentences that are
 * not GSA leave the last value in place.
 */
package com.cyvotor.igo.javaclient.gps;

import com.cyvotor.igo.javaclient.Application;

/**
 * Accuracy taken from the HDOP of GSA sentences, for devices whose fixes carry no usable
 * accuracy (NNG.onLocationChanged uses it when Config.accuracy_workaround is on). The accuracy
 * in metres is HDOP times HDOP_TO_METERS, an assumed 5 m range error per satellite.
 */
public final class GpsHacks {
	private static final String logname = "GpsHacks";

	private static final float HDOP_TO_METERS = 5.0f;
	// GSA fields after splitting at commas: 2 is the fix type (1 = no fix), 16 is the HDOP.
	private static final int GSA_FIXTYPE = 2;
	private static final int GSA_HDOP = 16;

	/**
	 * True only while the latest GSA had a fix and a positive HDOP.
	 */
	private static volatile boolean ovrHasAccuracy = false;
	private static volatile float ovrFlAccuracy = 0.0f;

	private GpsHacks() {
	}

	public static boolean getOvrHasAccuracy() {
		return ovrHasAccuracy;
	}

	public static float getOvrFlAccuracy() {
		return ovrFlAccuracy;
	}

	/**
	 * Takes the HDOP of a GSA sentence of any talker ($GPGSA, $GNGSA, ...); other sentences are
	 * ignored. A GSA without a fix or without HDOP withdraws the accuracy. For example
	 * "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39" gives 6.5 m.
	 */
	public static void onNmea(String nmea) {
		// Checks the raw text so the talker ID in chars 1..2 is skipped: "$GPGSA" and "$GNGSA"
		// both have "GSA" at 3..5.
		if (nmea == null || nmea.length() < 6 || nmea.charAt(0) != '$' || !"GSA".equals(nmea.substring(3, 6))) {
			return;
		}
		String sentence = nmea.trim();
		// Cutting at '*' drops the checksum, which would otherwise stick to the last field.
		final int star = sentence.indexOf('*');
		if (star >= 0) {
			sentence = sentence.substring(0, star);
		}
		// Limit -1 keeps empty trailing fields, so field positions stay fixed even when the later
		// fields are blank.
		final String[] fields = sentence.split(",", -1);
		float hdop = 0.0f;
		boolean has = false;
		// An empty HDOP field throws NumberFormatException and leaves has false, so the accuracy
		// is withdrawn.
		if (fields.length > GSA_HDOP && !"1".equals(fields[GSA_FIXTYPE])) {
			try {
				hdop = Float.parseFloat(fields[GSA_HDOP]);
				// A zero HDOP counts as no value rather than as perfect accuracy.
				has = hdop > 0.0f;
			} catch (NumberFormatException e) {
				Application.D5(logname, "no HDOP in " + sentence);
			}
		}
		ovrFlAccuracy = has ? hdop * HDOP_TO_METERS : 0.0f;
		ovrHasAccuracy = has;
	}

	/**
	 * Forgets the accuracy, e.g. when NMEA stops arriving.
	 */
	public static void clear() {
		ovrHasAccuracy = false;
		ovrFlAccuracy = 0.0f;
	}
}
