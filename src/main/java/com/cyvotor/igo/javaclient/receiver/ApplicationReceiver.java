/*
 * Ties registration with the application context to a flag so register and unregister pair up;
 * subclasses supply only the filter and onReceive.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

/**
 * A receiver that registers itself with the application for the broadcasts of its filter. A
 * repeated register or unregister does nothing, so an unregister after onDestroy is harmless.
 */
public abstract class ApplicationReceiver extends BroadcastReceiver implements IReceiver {
	private final IntentFilter mFilter;
	/**
	 * Guarded by the instance lock. unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered, and this flag prevents that call.
	 */
	private boolean mRegistered = false;

	protected ApplicationReceiver(IntentFilter filter) {
		mFilter = filter;
	}

	@Override
	public synchronized void register() {
		if (!mRegistered) {
			Application.anApplication.registerReceiver(this, mFilter);
			mRegistered = true;
		}
	}

	@Override
	public synchronized void unregister() {
		if (mRegistered) {
			Application.anApplication.unregisterReceiver(this);
			mRegistered = false;
		}
	}
}
