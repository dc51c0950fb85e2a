/*
 * Starts PrimoActivity on a device where no device id can be found, with the main service's binder
 * wired in by hand, and checks two outcomes. The user is shown the IMEI error alert, and the
 * engine is never given a device id or a start call. The sys.txt written first allows a single id
 * attempt, so the failure comes quickly.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device with no IMEI, no usable Android id and no SD card: the engine must not start. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceIdTest
{
	@Test
	public void noIdAtAllShowsImeiErrorAndStartsNoEngine() throws Exception
	{
		final android.app.Application app = RuntimeEnvironment.getApplication();
		sysTxt("[android]\ngetdeviceid_trycount=1\n");
		// the Android id that many devices share counts as none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		final Intent main = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE").setPackage(app.getPackageName());
		// Robolectric does not route bindService by itself, so the intent is mapped to the binder
		// of a created MainService; this lets the activity's bind succeed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(main, new ComponentName(app, MainService.class),
				Robolectric.buildService(MainService.class, main).create().get().onBind(main));
		Robolectric.buildActivity(PrimoActivity.class).setup();
		final Intent[] alert = new Intent[1];
		// The alert intent is stored from inside the lambda so the assertions below can read it.
		assertTrue(Launch.runUntil(() -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
		assertEquals("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT", alert[0].getAction());
		assertEquals(app.getString(R.string.imei_error), alert[0].getStringExtra(Intent.EXTRA_TEXT));
		// Runs the loop another half second so that a late SetDeviceId or StartEngine would
		// already be in the log when it is checked.
		Launch.runUntil(() -> false, 500);
		assertFalse(Launch.engineLog().toString(), String.join("\n", Launch.engineLog()).matches("(?s).*(SetDeviceId|StartEngine).*"));
		// An empty id string confirms nothing was stored.
		assertEquals("", NNG.getDeviceIDs());
	}
}
