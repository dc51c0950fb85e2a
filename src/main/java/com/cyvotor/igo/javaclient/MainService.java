/*
 * Keeps one binder built from Service1.Stub for the service's lifetime and returns it on every
 * bind, while onStartCommand only logs and asks to stay started.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service behind com.cyvotor.igo.javaclient.MAINSERVICE. ServiceRunner starts it so that it
 * outlives the binding, and binds it to check that it answers: function1 hands back the argument
 * and this application's package name.
 */
public final class MainService extends Service {
	private static final String logname = "MainService";

	private final Service1.Stub binder = new Service1.Stub() {
		@Override
		public void function1(String arg, String[] result) {
			Application.D4(logname, "function1(" + arg + ")");
			// An array shorter than two is left untouched instead of failing, and slots past the
			// second are not written.
			if (result != null && result.length >= 2) {
				result[0] = arg;
				result[1] = getPackageName();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Application.D4(logname, "onStartCommand " + startId);
		// START_STICKY has the system recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Application.D4(logname, "onBind " + intent);
		return binder;
	}
}
