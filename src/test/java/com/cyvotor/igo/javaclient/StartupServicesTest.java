/*
 * Launches the app and checks that both the main service and the SLAPI server were started, and
 * that the main service's reply appears in the log. It also checks that messages sent from outside
 * through the SLAPI binder reach the engine log with their arguments. Robolectric does not bind
 * services by itself, so the bind intent is mapped to a created SlapiService's binder, which is
 * then wrapped in a Messenger.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupServicesTest
{
	/**
	 * Static so the anonymous connection can set it; the test polls it until the bind completes.
	 */
	private static Messenger slapi = null;

	@Test
	public void mainServiceAnswersAndSlapiMessagesReachTheEngine() throws Exception
	{
		sysTxt("[debug]\nlogcat_level=5\n");
		final android.app.Application app = RuntimeEnvironment.getApplication();
		Launch.start(null);

		final List<String> started = new ArrayList<String>();
		for (Intent i : shadowOf(app).getAllStartedServices())
			started.add(i.getAction());
		assertTrue(started.toString(), started.contains("com.cyvotor.igo.javaclient.MAINSERVICE")
				&& started.contains("com.cyvotor.igo.javaclient.SLAPI_SERVER"));
		// The main service's reply shows in the log, with the package name as its second value.
		assertTrue(logged("function1 returned:(apple," + app.getPackageName() + ")"));

		// another app's side: bind the SLAPI service (the system hands over its binder) and send messages
		final Intent bind = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SlapiService.class),
				Robolectric.buildService(SlapiService.class, bind).create().get().onBind(bind));
		app.bindService(bind, new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) { slapi = new Messenger(service); }
				public void onServiceDisconnected(ComponentName name) {}
			}, Context.BIND_AUTO_CREATE);
		assertTrue(Launch.runUntil(() -> slapi != null, 5000));
		// what 7, arg1 1, arg2 2 and arg3 3 from the bundle appear as "7 1 2 3".
		final Message simple = Message.obtain(null, 7, 1, 2);
		simple.getData().putInt("arg3", 3);
		slapi.send(simple);
		final Message bytes = Message.obtain(null, 8, 5, 0);
		// The bytes {1, 2} appear in hex as 0102.
		bytes.getData().putByteArray("bytes", new byte[] {1, 2});
		slapi.send(bytes);
		final Message complex = Message.obtain(null, 9, 1, 2);
		// Only arg5 and arg7 are set; the values that are not set log as 0 or null.
		complex.getData().putFloat("arg5", 1.5f);
		complex.getData().putString("arg7", "x");
		slapi.send(complex);
		final boolean reached = Launch.runUntil(() -> Launch.engineLog().containsAll(Arrays.asList(
				"sendSimpleSLAPIMessage2iGO 7 1 2 3",
				"sendBytesSLAPIMessage2iGO 8 5 0102 2",
				"sendComplexSLAPIMessage2iGO 9 1 2 0 0 1.5 0 x null")), 5000);
		// The full engine log is the failure message, showing what did arrive.
		assertTrue(String.join("\n", Launch.engineLog()), reached);
	}
}
