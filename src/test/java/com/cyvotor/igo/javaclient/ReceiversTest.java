package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	private PrimoActivity activity;

	/** Stops the engine and destroys the activity, as the next test's start needs. */
	@After
	public void exit()
	{
		if (!activity.isFinishing())
			Application.exit(true);
		Launch.runUntil(() -> Launch.engineLog().contains("status 800") && activity.isFinishing(), 10000);
		if (!activity.isDestroyed())
			destroy(activity);
	}

	static void destroy(PrimoActivity activity)
	{
		final Instrumentation system = ShadowInstrumentation.getInstrumentation();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
	}

	static void send(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	static void phone(String state)
	{
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** Waits until the engine stand-in logged a line starting with call. */
	static boolean engineGot(String call)
	{
		return Launch.runUntil(() -> Launch.engineLog().stream().anyMatch(l -> l.startsWith(call)), 5000);
	}

	static boolean logged(String text)
	{
		return Launch.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains(text)), 5000);
	}

	@Test
	public void phoneCallSendsTheEngineToTheBackgroundMutedAndBack() throws IOException
	{
		new File(Config.sdcardDir).mkdirs();
		try (FileWriter w = new FileWriter(Config.sdcardDir + "sys.txt")) {
			w.write("[debug]\nlogcat_level=4\n");
		}
		activity = Launch.start(null);
		final Instrumentation ins = ShadowInstrumentation.getInstrumentation();
		ShadowLog.clear();
		phone("DIALING");
		assertTrue(logged("Ignoring unknown phone state: DIALING"));
		phone("RINGING");
		assertTrue(logged("Sound:setMuted: true") && logged("TTSSpeakerImpl:setMuted: true"));
		ins.callActivityOnPause(activity); // the call screen covers the app
		assertTrue(engineGot("Suspend"));
		phone("OFFHOOK");
		phone("IDLE");
		assertTrue(logged("Sound:setMuted: false") && logged("TTSSpeakerImpl:setMuted: false"));
		// 2 s after the call the app asks to be brought to the front, and the system resumes it
		assertTrue(Launch.runUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null, 5000));
		assertEquals(PrimoActivity.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		ins.callActivityOnResume(activity);
		assertTrue(engineGot("Resume"));
	}

	@Test
	public void timeZoneChangeReachesTheEngine()
	{
		activity = Launch.start(null);
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertTrue(engineGot("SendTimeChangedEvent"));
	}

	@Test
	public void connectivityAndBatteryChangesReachTheEngine()
	{
		activity = Launch.start(null);
		final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(engineGot("callIgo android.network_status_changed 0100 "));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(engineGot("callIgo android.network_status_changed 0101 "));
		// 45 of 50 is 90 % (0x5a), charging
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		assertTrue(engineGot("callIgo android.battery_status_changed 020000005a0101 "));
		// no level: -1, discharging
		send(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(engineGot("callIgo android.battery_status_changed 02ffffffff0100 "));
	}

	@Test
	public void syncToolExitStopsTheEngineAndFinishes()
	{
		activity = Launch.start(null);
		send(new Intent(SynctoolCommandReceiver.ACTION).putExtra(SynctoolCommandReceiver.EXTRA_COMMAND, "backup"));
		Launch.runUntil(() -> false, 300);
		assertFalse(activity.isFinishing());
		send(new Intent(SynctoolCommandReceiver.ACTION).putExtra(SynctoolCommandReceiver.EXTRA_COMMAND, "exit"));
		assertTrue(engineGot("StopEngine"));
		assertTrue(Launch.runUntil(activity::isFinishing, 5000));
		destroy(activity);
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent(SynctoolCommandReceiver.ACTION)).isEmpty());
		// unregistering again is harmless
		PhoneIntentReceiver.instance.unregister();
		TimeReceiver.instance.unregister();
		NetworkStatusReceiver.instance.unregister();
		BatteryStatusReceiver.INSTANCE.unregister();
		SynctoolCommandReceiver.instance.unregister();
	}
}
