/*
 * Checks that GPSUtils parses decimal and degree-minute-second text to the same GCoor, that it
 * encodes with hemisphere letters, and that text which is not a valid coordinate gives null.
 */
package com.cyvotor.igo.javaclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSUtilsTest {
	/**
	 * The 1e-5 degree tolerance covers the rounding of the encoded form to hundredths of a second.
	 */
	private static void assertSame(double lat, double lon, GCoor c) {
		assertEquals(lat, c.latitude, 1e-5);
		assertEquals(lon, c.longitude, 1e-5);
	}

	@Test
	public void decimalAndEncodedTextsParseToTheSameCoordinate() {
		GCoor decimal = GPSUtils.parseGCoorFromString("47.4979,19.0402");
		assertSame(47.4979, 19.0402, decimal);
		String encoded = GPSUtils.encodeGPSCoord(decimal);
		// Worked example: 0.4979° × 60 = 29.874′, and 0.874′ × 60 = 52.44″.
		assertEquals("N47\u00B029'52.44\" E19\u00B002'24.72\"", encoded);
		assertSame(47.4979, 19.0402, GPSUtils.parseGCoorFromString(encoded));
		// Spaces around the numbers are trimmed and the pair is rewritten in degree-minute-second
		// form. Text that is not a coordinate comes back unchanged.
		assertEquals(encoded, GPSUtils.normalizeGPSFormatted(" 47.4979 , 19.0402 ", GPSUtils.FORMAT_DMS));

		// south and west
		String sw = GPSUtils.encodeGPSCoord(new GCoor(-33.8568, -70.6483));
		assertEquals("S33\u00B051'24.48\" W70\u00B038'53.88\"", sw);
		assertSame(-33.8568, -70.6483, GPSUtils.parseGCoorFromString(sw));
	}

	@Test
	public void otherTextIsNoCoordinate() {
		assertNull(GPSUtils.parseGCoorFromString("Fo utca 1, 1011 Budapest"));
		// A latitude of 91.5 is out of range, so no coordinate results.
		assertNull(GPSUtils.parseGCoorFromString("91.5,19.04"));
		assertNull(GPSUtils.parseGCoorFromString(null));
		assertEquals("Fo utca 1", GPSUtils.normalizeGPSFormatted("Fo utca 1", GPSUtils.FORMAT_DMS));
	}
}
