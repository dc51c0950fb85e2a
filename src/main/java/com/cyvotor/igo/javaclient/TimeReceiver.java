package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * A change of the clock or of the time zone asks the status thread to tell the engine
 * (NNG.SendTimeChangedEvent).
 */
public final class TimeReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "TimeReceiver";

	public static final TimeReceiver instance = new TimeReceiver();

	private boolean mRegistered = false;

	private TimeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D4(logname, "onReceive: " + intent.getAction());
		ServerRunner.requestTimeChange();
	}

	@Override
	public synchronized void register() {
		if (!mRegistered) {
			final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			Application.anApplication.registerReceiver(this, filter);
			mRegistered = true;
		}
	}

	/**
	 * Does nothing when not registered, so a repeated unregister is harmless.
	 */
	@Override
	public synchronized void unregister() {
		if (mRegistered) {
			Application.anApplication.unregisterReceiver(this);
			mRegistered = false;
		}
	}
}
