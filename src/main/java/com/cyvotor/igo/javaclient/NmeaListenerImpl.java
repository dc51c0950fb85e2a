/*
 * Switches two platform location callbacks on and off together: NMEA sentences go to GpsHacks and
 * then ServerRunner, and satellite status is flattened into an int array for Application. Requests
 * come in through setNmeaListener, which moves them to the UI thread. setNmeaListenerBody is
 * synchronized and keeps the listening flag, so a repeated request with the same value does
 * nothing. The listener objects are created once and kept, so switching off removes exactly the
 * objects that were added.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

/**
 * Passes the GPS's NMEA sentences to ServerRunner (GSA HDOP to GpsHacks too) and its satellites
 * to Application.setSatellites, one SAT_DATA_COUNT block per satellite: svid, used in fix (1/0),
 * C/N0 in dB-Hz, azimuth and elevation in degrees. It uses the OnNmeaMessageListener and
 * GnssStatus API of Android 7 (API 24); older systems get no NMEA and no satellites.
 */
public final class NmeaListenerImpl {
	private static final String logname = "NmeaListenerImpl";

	/**
	 * Volatile because isListening reads it without the class lock that setNmeaListenerBody holds
	 * while writing it.
	 */
	private static volatile boolean listening = false;
	/**
	 * Created on the first switch-on and never replaced, so removal always gets the object that
	 * was registered.
	 */
	private static OnNmeaMessageListener nmeaListener = null;
	private static GnssStatus.Callback gnssCallback = null;

	private NmeaListenerImpl() {
	}

	public static boolean isGpsDenied() {
		return LocationListenerImpl.isGpsDenied();
	}

	public static boolean isListening() {
		return listening;
	}

	/**
	 * Called from the status thread: the listener is switched on the activity's UI thread.
	 */
	public static void setNmeaListener(Activity activity, final boolean on) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setNmeaListenerBody(on);
			}
		});
	}

	/**
	 * Switching off forgets the satellites and the HDOP accuracy. Failures to register are logged
	 * and count as done, as in LocationListenerImpl.
	 */
	public static synchronized void setNmeaListenerBody(boolean on) {
		if (on == listening) {
			return;
		}
		Application.D4(logname, "setNmeaListenerBody(" + on + ")");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Application.D3(logname, "NMEA and satellites need API 24, this is " + Build.VERSION.SDK_INT);
		} else if (on) {
			register();
		} else {
			final LocationManager lm = LocationListenerImpl.getLocationManager();
			lm.removeNmeaListener(nmeaListener);
			lm.unregisterGnssStatusCallback(gnssCallback);
		}
		// Runs on every switch-off, also below API 24, so stale satellites and accuracy never
		// outlive the listener.
		if (!on) {
			Application.clearSatellites();
			GpsHacks.clear();
		}
		// Set even when nothing was registered (an old system, or a refused or failed
		// registration), so the same request is not retried until the opposite one comes.
		listening = on;
	}

	private static void register() {
		if (nmeaListener == null) {
			nmeaListener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					GpsHacks.onNmea(message);
					ServerRunner.onNmeaReceived(message);
				}
			};
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					Application.setSatellites(satelliteData(status));
				}
			};
		}
		final LocationManager lm = LocationListenerImpl.getLocationManager();
		// A main-looper handler makes both callbacks run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		try {
			if (!lm.addNmeaListener(nmeaListener, handler)) {
				Application.D2(logname, "addNmeaListener refused");
			}
			if (!lm.registerGnssStatusCallback(gnssCallback, handler)) {
				Application.D2(logname, "registerGnssStatusCallback refused");
			}
		} catch (RuntimeException e) {
			// A missing location permission shows up here as SecurityException, which is a
			// RuntimeException.
			Application.D2(logname, "registering NMEA listener failed", e);
		}
	}

	private static int[] satelliteData(GnssStatus status) {
		final int count = status.getSatelliteCount();
		// Example: satellite 2's svid sits at 2 * SAT_DATA_COUNT + SAT_PRN, and a C/N0 of 23.5 is
		// stored as 24 after rounding.
		final int[] data = new int[count * Application.SAT_DATA_COUNT];
		for (int i = 0; i < count; i++) {
			final int base = i * Application.SAT_DATA_COUNT;
			data[base + Application.SAT_PRN] = status.getSvid(i);
			data[base + Application.SAT_USED] = status.usedInFix(i) ? 1 : 0;
			data[base + Application.SAT_SNR] = Math.round(status.getCn0DbHz(i));
			data[base + Application.SAT_AZIMUTH] = Math.round(status.getAzimuthDegrees(i));
			data[base + Application.SAT_ELEVATION] = Math.round(status.getElevationDegrees(i));
		}
		return data;
	}
}
