package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import android.app.Instrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.FileWriter;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecvScratch
{
	static void dump(String title) {
		System.out.println("==== " + title);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.msg);
		ShadowLog.clear();
	}
	static void send(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		Launch.runUntil(() -> false, 1500);
	}
	@Test
	public void scratch() throws Exception
	{
		new File(Config.sdcardDir).mkdirs();
		FileWriter w = new FileWriter(Config.sdcardDir + "sys.txt");
		w.write("[debug]\nlogcat_level=5\n");
		w.close();
		final PrimoActivity activity = Launch.start(null);
		dump("start");
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "BOGUS"));
		dump("bogus");
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "RINGING"));
		dump("ringing");
		Instrumentation c = ShadowInstrumentation.getInstrumentation();
		c.callActivityOnPause(activity);
		Launch.runUntil(() -> false, 1500);
		dump("paused");
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "OFFHOOK"));
		dump("offhook");
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "IDLE"));
		Launch.runUntil(() -> false, 2500);
		System.out.println("started activity: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		dump("idle");
		c.callActivityOnResume(activity);
		Launch.runUntil(() -> false, 1500);
		dump("resumed");
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		dump("tz");
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
		System.out.println("active: " + ni);
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(cm).setActiveNetworkInfo(ni);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		dump("net+battery");
		send(new Intent(SynctoolCommandReceiver.ACTION).putExtra(SynctoolCommandReceiver.EXTRA_COMMAND, "exit"));
		Launch.runUntil(() -> activity.isFinishing(), 5000);
		System.out.println("finishing " + activity.isFinishing());
		c.callActivityOnPause(activity); c.callActivityOnStop(activity); c.callActivityOnDestroy(activity);
		Launch.runUntil(() -> false, 1500);
		dump("exit");
		PhoneIntentReceiver.instance.unregister();
		TimeReceiver.instance.unregister();
		NetworkStatusReceiver.instance.unregister();
		BatteryStatusReceiver.INSTANCE.unregister();
		SynctoolCommandReceiver.instance.unregister();
		System.out.println("second unregister ok");
	}
}
