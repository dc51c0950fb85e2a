/*
 * parseGCoorFromString tries the decimal pattern first, then the DMS pattern, turns DMS parts into
 * signed degrees and range-checks the result. encodeGPSCoord goes the other way through integer
 * hundredths of a second. normalizeGPSFormatted chains the two.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinate texts. Two forms are read: decimal degrees "lat,lon" (e.g. "47.4979,19.0402",
 * spaces allowed around the comma) and the degrees-minutes-seconds form encodeGPSCoord writes
 * (e.g. N47°29'52.44" E19°02'24.72"). normalizeGPSFormatted rewrites either form as
 * FORMAT_DMS (0).
 */
public final class GPSUtils {
	public static final int FORMAT_DMS = 0;

	/**
	 * Allows up to three integer digits with an optional sign and fraction. matches needs the
	 * whole text, so trailing words fail.
	 */
	private static final Pattern DECIMAL = Pattern.compile(
			"\\s*([+-]?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*([+-]?\\d{1,3}(?:\\.\\d+)?)\\s*");
	/**
	 * Degrees, minutes and seconds are one group each, and the hemisphere letters are groups of
	 * their own. In DMS, groups 1 and 5 are N/S and E/W, and groups 2..4 and 6..8 are the numbers.
	 */
	private static final String DMS_PART = "\\s*(\\d{1,3})\u00B0\\s*(\\d{1,2})'\\s*(\\d{1,2}(?:\\.\\d+)?)\"\\s*";
	private static final Pattern DMS = Pattern.compile(
			"\\s*([NS])" + DMS_PART + ",?\\s*([EW])" + DMS_PART);

	private GPSUtils() {
	}

	/**
	 * Null for null, for any other text and for latitudes beyond 90 or longitudes beyond 180
	 * degrees.
	 */
	public static GCoor parseGCoorFromString(String text) {
		if (text == null) {
			return null;
		}
		double lat;
		double lon;
		Matcher m = DECIMAL.matcher(text);
		if (m.matches()) {
			lat = Double.parseDouble(m.group(1));
			lon = Double.parseDouble(m.group(2));
		} else {
			m = DMS.matcher(text);
			if (!m.matches()) {
				return null;
			}
			lat = degrees(m, 2);
			if ("S".equals(m.group(1))) {
				lat = -lat;
			}
			lon = degrees(m, 6);
			if ("W".equals(m.group(5))) {
				lon = -lon;
			}
		}
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			return null;
		}
		return new GCoor(lat, lon);
	}

	private static double degrees(Matcher m, int firstGroup) {
		// E.g. 47, 29, 52.44 gives 47 + 29/60 + 52.44/3600 = 47.4979.
		return Integer.parseInt(m.group(firstGroup))
				+ Integer.parseInt(m.group(firstGroup + 1)) / 60.0
				+ Double.parseDouble(m.group(firstGroup + 2)) / 3600.0;
	}

	/**
	 * Seconds are rounded to hundredths, about 0.3 m.
	 */
	public static String encodeGPSCoord(GCoor coord) {
		return encode(coord.latitude, 'N', 'S') + " " + encode(coord.longitude, 'E', 'W');
	}

	private static String encode(double value, char positive, char negative) {
		// One degree is 360000 hundredths of a second. Rounding once here lets 59.999 seconds
		// carry into the next minute instead of printing 60.00.
		final long hundredths = Math.round(Math.abs(value) * 360000.0);
		// %02d and %05.2f pad to forms like 02 and 05.20; Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "%c%d\u00B0%02d'%05.2f\"",
				value < 0 ? negative : positive,
				hundredths / 360000, hundredths / 6000 % 60, (hundredths % 6000) / 100.0);
	}

	/**
	 * Text that parseGCoorFromString does not read is returned unchanged.
	 */
	public static String normalizeGPSFormatted(String text, int format) {
		final GCoor coord = parseGCoorFromString(text);
		if (coord == null) {
			return text;
		}
		return encodeGPSCoord(coord);
	}
}
