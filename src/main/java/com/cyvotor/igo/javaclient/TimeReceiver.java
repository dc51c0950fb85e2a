/*
 * One receiver serves both clock and time-zone changes. It does no work itself and only asks
 * ServerRunner, so the engine is told later on the status thread rather than inside the broadcast.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.ApplicationReceiver;

/**
 * A change of the clock or of the time zone asks the status thread to tell the engine
 * (NNG.SendTimeChangedEvent).
 */
public final class TimeReceiver extends ApplicationReceiver {
	private static final String logname = "TimeReceiver";

	public static final TimeReceiver instance = new TimeReceiver();

	private TimeReceiver() {
		super(filter());
	}

	private static IntentFilter filter() {
		// Both actions share one filter, and onReceive does not tell them apart.
		final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Application.D4(logname, "onReceive: " + intent.getAction());
		ServerRunner.requestTimeChange();
	}
}
