package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GpsScratch {
	static Location fix(String p, double lat, double lon, float speed, long time) {
		Location l = new Location(p);
		l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(speed); l.setTime(time); l.setAccuracy(8);
		return l;
	}
	static boolean logHas(String s) {
		for (String l : Launch.engineLog()) if (l.contains(s)) return true;
		return false;
	}
	@Test
	public void scratch() {
		new java.io.File(Config.sdcardDir).mkdirs();
		try (java.io.FileWriter w = new java.io.FileWriter(Config.sdcardDir + "sys.txt")) { w.write("[debug]\nlogcat_level=5\n"); } catch (Exception e) { throw new RuntimeException(e); }
		Launch.start(null);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		System.out.println("listening: " + Launch.runUntil(() -> LocationListenerImpl.isListening() && NmeaListenerImpl.isListening(), 10000));
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		lm.simulateLocation(fix("network", 47.5, 19.05, 5, 1715000000000L));
		System.out.println("net: " + Launch.runUntil(() -> logHas("GpsDataUpdate 47.500000"), 5000));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		lm.simulateLocation(fix("gps", 47.4979, 19.0402, 10, 1715000001000L));
		System.out.println("gps1: " + Launch.runUntil(() -> logHas("GpsDataUpdate 47.497900"), 5000));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		lm.simulateLocation(fix("gps", 47.4980, 19.0403, 12, 1715000002000L));
		System.out.println("gps2: " + Launch.runUntil(() -> logHas("GpsDataUpdate 47.498000"), 5000));
		lm.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", 1715000002000L);
		System.out.println("nmea: " + Launch.runUntil(() -> logHas("GpsNmeaUpdate $GPGSA"), 5000) + " hdop acc " + com.cyvotor.igo.javaclient.gps.GpsHacks.getOvrFlAccuracy());
		GnssStatus st = new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35.4f, 40f, 120f, true, true, true, false, 0, false, 0)
			.addSatellite(GnssStatus.CONSTELLATION_GPS, 24, 20f, 10f, 300f, true, true, false, false, 0, false, 0).build();
		lm.simulateGnssStatus(st);
		System.out.println("sats: " + Launch.runUntil(() -> logHas("GpsSatellitesUpdate"), 5000));
		lm.setProviderEnabled("gps", false);
		System.out.println("denied: " + Launch.runUntil(() -> logHas("GpsDenied"), 5000) + " enabled? " + new com.cyvotor.igo.javaclient.functors.GPSFunctors(RuntimeEnvironment.getApplication()).isGpsProviderEnabled());
		lm.setProviderEnabled("gps", true);
		System.out.println("enabled: " + Launch.runUntil(() -> logHas("GpsEnabled"), 5000));
		for (String l : Launch.engineLog()) if (l.contains("Gps")) System.out.println("E: " + l);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains("ocationListener") || item.msg.contains("Nmea") || item.msg.contains("GPS") || item.msg.contains("Exception") || item.msg.contains("ServerRunner")) System.out.println("L: " + item.msg);
	}
}
