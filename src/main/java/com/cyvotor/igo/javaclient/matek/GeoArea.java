/*
 * Grows a latitude/longitude bounding box fix by fix and turns its diagonal into metres with
 * Location.distanceBetween.
 */
package com.cyvotor.igo.javaclient.matek;

import android.location.Location;

/**
 * The smallest latitude/longitude box holding the fixes of a walk. Its radius is half the box's
 * diagonal in metres. Null locations add nothing, so an area that has seen none has radius 0.
 */
public class GeoArea {
	/**
	 * Until the first non-null location the min and max fields hold nothing; this flag tells
	 * extend to seed them.
	 */
	private boolean empty = true;
	private double minLatitude;
	private double maxLatitude;
	private double minLongitude;
	private double maxLongitude;

	public GeoArea(Location location) {
		extend(location);
	}

	public void extend(Location location) {
		if (location == null) {
			return;
		}
		final double lat = location.getLatitude();
		final double lon = location.getLongitude();
		if (empty) {
			minLatitude = maxLatitude = lat;
			minLongitude = maxLongitude = lon;
			empty = false;
		} else {
			minLatitude = Math.min(minLatitude, lat);
			maxLatitude = Math.max(maxLatitude, lat);
			minLongitude = Math.min(minLongitude, lon);
			maxLongitude = Math.max(maxLongitude, lon);
		}
	}

	public double metricRadius() {
		if (empty) {
			return 0;
		}
		final float[] results = new float[1];
		// Measures the distance from the south-west to the north-east corner on the WGS84
		// ellipsoid. One fix gives 0; two fixes 1 km apart give about 500.
		Location.distanceBetween(minLatitude, minLongitude, maxLatitude, maxLongitude, results);
		return results[0] / 2.0;
	}
}
