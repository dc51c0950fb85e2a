/*
 * Turns each battery-change broadcast into a percent and a charging flag and forwards both to the
 * engine. Only the single INSTANCE exists, and its filter is handed to ApplicationReceiver through
 * the constructor.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.ApplicationReceiver;

/**
 * Each battery change goes to the engine through the query "android.battery_status_changed"
 * with the level in percent (-1 when unknown) and whether the battery is charging (or full on
 * the charger).
 */
public final class BatteryStatusReceiver extends ApplicationReceiver {
	private static final String logname = "BatteryStatusReceiver";

	public static final BatteryStatusReceiver INSTANCE = new BatteryStatusReceiver();

	private BatteryStatusReceiver() {
		// The only action this receiver listens for.
		super(new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives -1, and the percent formula below turns that into -1 instead of
		// dividing by zero.
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// For example level 45 of scale 50 is 90 percent.
		final int percent = (level >= 0 && scale > 0) ? (level * 100) / scale : -1;
		final boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING)
				|| (status == BatteryManager.BATTERY_STATUS_FULL);
		Application.D4(logname, "level: " + percent + "% charging: " + charging);
		// null fills the query's second argument, and the percent and the flag follow it.
		AndroidGo.getInstance().callIgo("android.battery_status_changed", null, percent, charging);
	}
}
