/*
 * One shared listener instance either is registered with the GPS and network providers or is fed
 * by a log player, chosen by [gps] log_replay at the moment listening is switched on. Every
 * callback is first copied to the log writer, and the status callbacks go to
 * LocationListenerLogger instead when nothing is recorded; then the callback is dispatched.
 * Switching runs on the UI thread through setLocationListener, and the synchronized body keeps
 * listening, logPlayer and the writer consistent. listening and logWriter are volatile because
 * isListening and the callbacks read them without the lock.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogger;

import java.io.File;
import java.io.IOException;

/**
 * Receives fixes from the GPS and network providers and hands them to ServerRunner and
 * ResumeHandler; the GPS provider turned off or on becomes GPS_DENIED or GPS_ENABLED.
 * [gps] log_record names a file (a relative name lies in the card folder) into which every
 * listener call is recorded; [gps] log_replay names such a file to play back instead of the
 * device, from the start again while log_replay_repeat is set.
 */
public final class LocationListenerImpl implements LocationListener {
	private static final String logname = "LocationListenerImpl";

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final LocationListenerImpl INSTANCE = new LocationListenerImpl();

	private static volatile boolean listening = false;
	private static volatile LocationListenerLogWriter logWriter = null;
	/**
	 * The log_record name the current writer was opened for, or null when not recording; it is
	 * compared with the setting on each switch-on.
	 */
	private static String logWriterName = null;
	/**
	 * Created once and reused across switch-ons; only stopGpsLogPlayer drops it.
	 */
	private static LocationListenerLogPlayer logPlayer = null;

	private LocationListenerImpl() {
	}

	static LocationManager getLocationManager() {
		return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isGpsDenied() {
		// Reports whether the user has turned the GPS provider off, whether or not this listener
		// is registered.
		return !getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isListening() {
		return listening;
	}

	/**
	 * Called from the status thread: the listener is switched on the activity's UI thread, so
	 * isListening changes only when that has run.
	 */
	public static void setLocationListener(Activity activity, final boolean on) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLocationListenerBody(on);
			}
		});
	}

	/**
	 * Failures to register are logged and count as done, so the status thread does not retry
	 * them every second.
	 */
	public static synchronized void setLocationListenerBody(boolean on) {
		// A call that asks for the current state does nothing, so the status thread can ask every
		// time.
		if (on == listening) {
			return;
		}
		Application.D4(logname, "setLocationListenerBody(" + on + ")");
		if (on) {
			openLogWriter();
			final String replay = Config.getString("gps", "log_replay", null);
			// An empty log_replay counts as unset and selects the real providers.
			if (replay != null && replay.length() > 0) {
				if (logPlayer == null) {
					final File file = new File(Config.translatePath(replay));
					Application.D3(logname, "replaying " + file.getPath() + " instead of the device");
					// log_replay and log_replay_repeat are read only when the player is created,
					// so a changed name takes effect only after stopGpsLogPlayer.
					logPlayer = new LocationListenerLogPlayer(INSTANCE, file, Config.getBool("gps", "log_replay_repeat", false));
				}
				logPlayer.enable(true);
			} else {
				// Switching from replay back to the device drops any player.
				stopGpsLogPlayer();
				final LocationManager lm = getLocationManager();
				for (String provider : PROVIDERS) {
					try {
						// A minimum time of 0 and distance of 0 ask for every fix, and the main
						// looper delivers the callbacks on the UI thread.
						lm.requestLocationUpdates(provider, 0, 0.0f, INSTANCE, Looper.getMainLooper());
					} catch (RuntimeException e) {
						// A provider the device lacks, or a missing permission, ends up here; the
						// other provider is still tried.
						Application.D2(logname, "requestLocationUpdates(" + provider + ") failed", e);
					}
				}
			}
		} else {
			if (logPlayer != null) {
				// The player is only paused here and stays available for the next switch-on.
				logPlayer.enable(false);
			}
			getLocationManager().removeUpdates(INSTANCE);
		}
		listening = on;
	}

	/**
	 * Follows [gps] log_record each time the listener is switched on: recording stops when it is
	 * empty, and a new name starts a new file. The same name keeps appending to the open file.
	 */
	private static void openLogWriter() {
		String record = Config.getString("gps", "log_record", null);
		if (record != null && record.length() == 0) {
			record = null;
		}
		// Null-safe equality: nothing changes when both are null or both name the same file.
		if (record == null ? logWriterName == null : record.equals(logWriterName)) {
			return;
		}
		// A dropped writer's file is closed. Every record is flushed as written, so nothing is lost.
		if (logWriter != null) {
			logWriter.close();
		}
		// Cleared before the open so that a failed open leaves no writer while logWriterName keeps
		// the name. The same name is then not retried until the setting changes.
		logWriter = null;
		logWriterName = record;
		if (record != null) {
			try {
				logWriter = new LocationListenerLogWriter(new File(Config.translatePath(record)));
				Application.D3(logname, "recording fixes into " + record);
			} catch (IOException e) {
				Application.D2(logname, "not recording fixes", e);
			}
		}
	}

	public static synchronized void stopGpsLogPlayer() {
		if (logPlayer != null) {
			logPlayer.StopPlayer();
			logPlayer = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Read into a local once because openLogWriter can swap the volatile field on another
		// thread between the check and the call.
		final LocationListenerLogWriter writer = logWriter;
		if (writer != null) {
			writer.onLocationChanged(location);
		}
		// The fix is recorded first, then passed to ServerRunner and then to ResumeHandler.
		ServerRunner.onLocationChanged(location);
		ResumeHandler.INSTANCE.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		final LocationListenerLogWriter writer = logWriter;
		if (writer != null) {
			writer.onProviderDisabled(provider);
		} else {
			LocationListenerLogger.onProviderDisabled(provider);
		}
		// Only the GPS provider's changes reach ServerRunner; a network provider change is only
		// logged.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		final LocationListenerLogWriter writer = logWriter;
		if (writer != null) {
			writer.onProviderEnabled(provider);
		} else {
			LocationListenerLogger.onProviderEnabled(provider);
		}
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		final LocationListenerLogWriter writer = logWriter;
		if (writer != null) {
			writer.onStatusChanged(provider, status, extras);
		} else {
			LocationListenerLogger.onStatusChanged(provider, status, extras);
		}
	}
}
