/*
 * startSensors registers this object for the orientation sensor at UI rate. Each event is rounded
 * and forwarded to the engine with callIgo until stopSensors unregisters it. mListening makes
 * repeated starts and stops do nothing.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Listens to the compass while started and hands the heading, in whole degrees clockwise from
 * north (0..359), to the engine through the query "android.compass_heading".
 */
public final class SensorUtility implements SensorEventListener {
	private static final String logname = "SensorUtility";

	/**
	 * Guarded by the instance lock; true only after registerListener accepted the listener.
	 */
	private boolean mListening = false;

	private SensorManager getSensorManager() {
		return (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public synchronized void startSensors() {
		if (!mListening) {
			final SensorManager sm = getSensorManager();
			// TYPE_ORIENTATION is deprecated, hence the annotation; null means the device has no
			// such sensor.
			final Sensor compass = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (compass == null) {
				Application.D3(logname, "startSensors: no compass");
			} else {
				// A false return leaves mListening false, so a later start tries again.
				mListening = sm.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
				Application.D4(logname, "startSensors: " + mListening);
			}
		}
	}

	public synchronized void stopSensors() {
		if (mListening) {
			// Unregisters this listener from every sensor it was registered for.
			getSensorManager().unregisterListener(this);
			mListening = false;
			Application.D4(logname, "stopSensors");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are only logged; headings are forwarded whatever the accuracy.
		Application.D5(logname, "compass accuracy: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth in degrees, 0..360; 359.6 rounds to 360, which is north, 0.
		final int heading = Math.round(event.values[0]) % 360;
		AndroidGo.getInstance().callIgo("android.compass_heading", null, heading);
	}
}
