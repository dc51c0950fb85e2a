/*
 * Feeds NMEA sentences to GpsHacks and checks when it reports an accuracy override. A GSA sentence
 * with a 3D fix and an HDOP of 2.0 sets one of 10 m, and a GGA leaves it as it was. A GSA with no
 * fix, or with an empty HDOP field, clears it.
 */
package com.cyvotor.igo.javaclient.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsHacksTest {
	@Test
	public void onlyGsaWithAFixAndHdopGivesAccuracy() {
		GpsHacks.onNmea("$GNGSA,A,3,04,05,,09,12,,,24,,,,,2.5,2.0,2.1,1*39\r\n");
		assertTrue(GpsHacks.getOvrHasAccuracy());
		assertEquals(10.0f, GpsHacks.getOvrFlAccuracy(), 0);
		GpsHacks.onNmea("$GPGGA,125320,4729.874,N,01902.412,E,1,05,1.3,110,M,,,,*47");
		assertTrue(GpsHacks.getOvrHasAccuracy());
		GpsHacks.onNmea("$GPGSA,A,1,,,,,,,,,,,,,99.9,99.9,99.9*09");
		assertFalse(GpsHacks.getOvrHasAccuracy());
		GpsHacks.onNmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,,2.1*39");
		assertFalse(GpsHacks.getOvrHasAccuracy());
	}
}
