/*
 * Checks GeoArea's radius. It is zero when the area is empty or holds one fix, and null extensions
 * are ignored. For a bounding box of 300 by 300 m, half its diagonal is sqrt(300² + 300²) / 2,
 * about 212 m.
 */
package com.cyvotor.igo.javaclient.matek;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoAreaTest {
	private static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void radiusIsHalfTheDiagonalOfTheFixesAndNullAddsNothing() {
		GeoArea area = new GeoArea(null);
		assertEquals(0, area.metricRadius(), 0);
		area.extend(at(47.4979, 19.0402));
		assertEquals(0, area.metricRadius(), 0);
		area.extend(null);
		// about 300 m north and 300 m east
		area.extend(at(47.5006, 19.0442));
		area.extend(at(47.4990, 19.0420));
		assertEquals(212.5, area.metricRadius(), 1.5);
	}
}
