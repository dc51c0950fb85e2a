/*
 * Turns every connectivity broadcast into one queued engine call that carries the current state,
 * not the change, so repeated broadcasts simply resend the same value.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.ApplicationReceiver;

/**
 * On every connectivity change the engine is told whether a network is connected now, through
 * the query "android.network_status_changed" with one boolean.
 */
public final class NetworkStatusReceiver extends ApplicationReceiver {
	private static final String logname = "NetworkStatusReceiver";

	/**
	 * The only instance; the private constructor means the filter built there is the only one this
	 * receiver is set up with.
	 */
	public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

	private NetworkStatusReceiver() {
		super(new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network (getActiveNetworkInfo gives null) counts as disconnected, and so does
		// a network that exists but is still connecting.
		final boolean connected = (ni != null) && ni.isConnected();
		Application.D4(logname, "connected: " + connected);
		// callIgo only queues the call and the status thread sends it later; the null action means
		// nobody hears whether it was accepted.
		AndroidGo.getInstance().callIgo("android.network_status_changed", null, connected);
	}
}
