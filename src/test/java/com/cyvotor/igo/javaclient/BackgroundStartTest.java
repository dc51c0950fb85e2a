/*
 * Starts the engine through the server runner with no activity ever built, after locking the
 * device id to the Android id and measuring the screen once, then checks that the engine gets that
 * id, reports its first status and later suspends because no activity appears.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.engineGot;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.view.MeasurerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine starts in the background, with no activity, and is suspended as none comes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest
{
	@Test
	public void engineStartsAndSuspendsWithoutAnActivity() throws Exception
	{
		sysTxt("[android]\nlocked_to=android_id\n");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		// the screen was measured when the app last showed
		MeasurerView.detectScreenSizes(Robolectric.buildActivity(Activity.class).setup().get());
		NNG.reInit();
		ServerRunner.startServerAfterMediaScan(true);
		assertTrue(engineGot("SetDeviceId a1b2c3d4e5f60789"));
		assertTrue(engineGot("status 500"));
		// Joining the log with newlines and searching for the three lines as one string requires
		// them to appear consecutively and in this order.
		assertTrue(Launch.runUntil(() -> String.join("\n", Launch.engineLog()).contains("Suspend\nstatus 2300\nstatus 2400"), 40000));
	}
}
