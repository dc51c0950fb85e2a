/*
 * Starts the app, lets the memory watcher report and triggers a low-memory callback. It then calls
 * the engine's android functors against a shadow package manager and checks what the activity
 * started or did.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** Memory reports reach the engine; the engine's android.* functors act on the activity. */
@RunWith(RobolectricTestRunner.class)
public class MemoryAndAppsTest
{
	/**
	 * Returns the rest of the newest engine line that starts with the prefix, or null if there is
	 * none; reading from the end gives the latest report.
	 */
	private static String engineSays(String prefix)
	{
		final List<String> log = Launch.engineLog();
		for (int i = log.size() - 1; i >= 0; i--)
			if (log.get(i).startsWith(prefix))
				return log.get(i).substring(prefix.length());
		return null;
	}

	@Test
	public void memoryReachesTheEngineAndFunctorsAct() throws Exception
	{
		final PrimoActivity activity = Launch.start(null);
		// the memory watcher's period (10 s) passes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(Launch.runUntil(() -> engineSays("SetJavaFreeMemory ") != null, 5000));
		activity.onLowMemory();
		assertTrue(Launch.runUntil(() -> engineSays("garbageCollect ") != null, 5000));
		assertEquals("12000000 1", engineSays("garbageCollect "));
		// free bytes as /proc/meminfo tells them, at most what an int holds
		final String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
		// MemFree is given in kB, so shifting left by 10 gives bytes. The check allows 64 << 20
		// bytes, that is 64 MiB, of drift, since free memory changes between the two reads.
		final long free = Long.parseLong(meminfo.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1")) << 10;
		assertEquals(Math.min(free, Integer.MAX_VALUE), Long.parseLong(engineSays("SetJavaFreeMemory ")), 64 << 20);

		final ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		final PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing the package with a launcher filter on its main activity lets startExternalApp
		// find a launch intent for it.
		pm.installPackage(other);
		final ComponentName main = new ComponentName(other.packageName, other.packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		call("android.startExternalApp", "com.example.other");
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		// For a package that is not installed, the call opens a market details URI for it instead.
		call("android.startExternalApp", "com.example.missing");
		assertEquals("market://details?id=com.example.missing", shadowOf(activity).getNextStartedActivity().getDataString());
		// Each call starts one activity, read in turn with getNextStartedActivity, which also
		// removes it from the record.
		call("android.goToHomeScreen");
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		call("android.move_task_to_back");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
