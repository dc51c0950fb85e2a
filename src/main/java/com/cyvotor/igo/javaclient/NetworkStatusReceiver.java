package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * On every connectivity change the engine is told whether a network is connected now, through
 * the query "android.network_status_changed" with one boolean.
 */
public final class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "NetworkStatusReceiver";

	public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

	private boolean mRegistered = false;

	private NetworkStatusReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		final boolean connected = (ni != null) && ni.isConnected();
		Application.D4(logname, "connected: " + connected);
		AndroidGo.getInstance().callIgo("android.network_status_changed", null, connected);
	}

	@Override
	public synchronized void register() {
		if (!mRegistered) {
			Application.anApplication.registerReceiver(this,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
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
