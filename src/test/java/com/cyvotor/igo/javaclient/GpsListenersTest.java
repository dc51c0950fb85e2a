/*
 * Starts the app and waits until the location and NMEA listeners are registered. It then feeds the
 * shadow location manager network and GPS fixes, an NMEA sentence, a satellite status and provider
 * switches. For each it checks the line produced in the engine log, and the GPS state read back
 * through an engine call. The log replay test reuses these helpers.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/**
 * The device's location manager feeds the started app; the engine stand-in logs what reaches it.
 * Robolectric's clock stands still unless moved: the status thread switches listeners at most once
 * a second and stamps each fix with that clock, so the tests move it as a real second would.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsListenersTest {
	static final long TIME = 1715000000000L; // 2024-05-06 12:53:20 UTC

	/**
	 * Moves the main looper's clock forward by ms and runs whatever falls due, standing in for
	 * real time passing.
	 */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ShadowLocationManager startListening() {
		Launch.start(null);
		advance(6000); // past the listener switch pause and the engine's cached on-the-road answer
		assertTrue(Launch.runUntil(() -> LocationListenerImpl.isListening() && NmeaListenerImpl.isListening(), 10000));
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	}

	static Location fix(String provider, double lat, double lon, float speed, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(time);
		return l;
	}

	/**
	 * Passes once any engine line begins with the given line; on failure the message shows the
	 * whole log.
	 */
	static void engineGets(String line) {
		assertTrue(line + " in\n" + String.join("\n", Launch.engineLog()),
				Launch.runUntil(() -> Launch.engineLog().stream().anyMatch(l -> l.startsWith(line)), 5000));
	}

	@Test
	public void fixesNmeaSatellitesAndTheGpsSwitchReachTheEngine() throws Exception {
		ShadowLocationManager lm = startListening();
		Config.accuracy_workaround = true; // fixes without accuracy take it from the GSA's HDOP

		// a network fix has no speed; a GPS fix carries km/h and the UTC date and time of day
		lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.5, 19.05, 5, TIME));
		engineGets("GpsDataUpdate 47.500000 19.050000 0 0 0 2024-05-06 46400000 ");
		// NMEA as it came; GSA HDOP 1.3 gives 6.5 m
		lm.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", TIME);
		engineGets("GpsNmeaUpdate $GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		// Advancing a second lets the status thread accept the next fix.
		advance(1000);
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.4979, 19.0402, 10, TIME + 1000));
		// The speed of 10 m/s becomes 36 km/h. The fix has no accuracy of its own, so 6.5 from the
		// GSA is appended, while the network fix before it had none.
		engineGets("GpsDataUpdate 47.497900 19.040200 0 0 36 2024-05-06 46401000 6.5 ");

		// satellites as svid, used, C/N0, azimuth, elevation
		lm.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35.4f, 40, 120, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 24, 20, 10, 300, true, true, false, false, 0, false, 0).build());
		engineGets("GpsSatellitesUpdate ");
		// Satellite 12 has C/N0 35.4, which drops to 35, azimuth 120, elevation 40 and is used, so
		// it shows 1. Satellite 24 is not used in the fix, so it shows 0. The first number is not
		// checked.
		assertTrue(Launch.engineLog().stream().anyMatch(l -> l.matches("GpsSatellitesUpdate \\d+ 12,1,35,120,40,24,0,20,300,10")));

		// the GPS provider off and on again
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		engineGets("GpsDenied");
		// The engine call reads the provider state back; it must agree with the GpsDenied line
		// just sent.
		assertEquals(false, call("android.gps.is_gps_enabled").readSupportedObject().value);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		engineGets("GpsEnabled");
		assertEquals(true, call("android.gps.is_gps_enabled").readSupportedObject().value);
	}
}
