/*
 * Holds the helpers the other tests share: start brings up the main activity and waits for the
 * engine, runUntil polls a condition while draining the main looper, and engineLog pulls the
 * engine's calls out of Robolectric's captured log. The flag set by the engine's post-start hook
 * and the controller of the last started activity are kept in statics. Each start replaces the
 * previous values, and later tests read them. The launch test only prints the result.
 */
package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app with Robolectric as its host (README: mvn -B test -Dtest=Launch). It does the
 * host's part only: gives the device an id as a real phone has, makes the user's card folder,
 * hands over the main service's binder when it is bound, starts PrimoActivity and runs its threads and the main looper until the engine reports STARTED
 * and the map view is the content view; then it prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/**
	 * Set by the hook on the engine's thread and read by the polling thread, hence volatile; it is
	 * reset on every start so an earlier start cannot satisfy the wait.
	 */
	private static volatile boolean started = false;
	private static boolean hooked = false;
	/**
	 * Message of the progress dialog shown right after setup; it is only updated when such a
	 * dialog is found, so a later start without one keeps the old value.
	 */
	public static String loadingMessage = null;
	/**
	 * Controller of the last started activity; tests use it to drive configuration changes.
	 */
	public static ActivityController<PrimoActivity> controller = null;

	/** Starts PrimoActivity with the given intent (or the launcher's) and waits for the map. */
	public static PrimoActivity start(Intent intent)
	{
		final android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		new File(Config.sdcardDir).mkdirs();
		// binding hands over the main service's binder, as the system does
		final Intent main = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE").setPackage(app.getPackageName());
		// Without this, Robolectric would not connect the activity's bind call to a service, so
		// the binder is made ahead of time from a created MainService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(main,
				new ComponentName(app, MainService.class),
				Robolectric.buildService(MainService.class, main).create().get().onBind(main));
		if (!hooked)
		{
			hooked = true;
			ServerRunner.postStartEngineHooks.add(new Runnable() {
				public void run() { started = true; }
			});
		}
		started = false;
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setClass replaces any component in the caller's intent, so only its action, categories,
		// data and extras matter.
		intent.setClass(app, PrimoActivity.class);
		controller = Robolectric.buildActivity(PrimoActivity.class, intent).setup();
		final PrimoActivity activity = controller.get();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof android.app.ProgressDialog)
			loadingMessage = String.valueOf(shadowOf((android.app.ProgressDialog) dialog).getMessage());
		runUntil(new BooleanSupplier() {
			public boolean getAsBoolean() { return started && showsMap(activity); }
		}, 30000);
		return activity;
	}

	public static boolean showsMap(PrimoActivity activity)
	{
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return content != null && content.getChildCount() > 0 && content.getChildAt(0) instanceof MapView;
	}

	/** Runs the main looper (other threads run by themselves) until cond holds or time is up. */
	public static boolean runUntil(BooleanSupplier cond, long timeoutMs)
	{
		// The timeout runs on wall time, not on the looper clock, because idle() only runs what is
		// already due and does not move that clock.
		final long end = System.currentTimeMillis() + timeoutMs;
		for (;;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** What the engine stand-in logged so far, e.g. "StartEngine", one call a line. */
	public static List<String> engineLog()
	{
		final List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			// The engine marker may come after a prefix, so the search looks anywhere in the
			// message and keeps the text that follows it.
			final int at = item.msg.indexOf("iGO:engine ");
			if (at >= 0)
				lines.add(item.msg.substring(at + "iGO:engine ".length()));
		}
		return lines;
	}

	@Test
	public void launch()
	{
		final PrimoActivity activity = start(null);
		System.out.println("loading dialog: " + loadingMessage);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains("iGO:engine ") || item.msg.contains("EngineStatus:"))
				System.out.println(item.msg);
		System.out.println("engine started: " + started);
		System.out.println("content view: " + (showsMap(activity) ? "MapView" : "not the map"));
	}
}
