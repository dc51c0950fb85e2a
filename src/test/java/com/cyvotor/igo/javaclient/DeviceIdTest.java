/*
 * Sets the device-id lock to the Android id and a known Android id before starting the app. It
 * then checks that the engine got that id, and that the device id list joins the telephony id set
 * by Launch.start and the Android id with commas.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** [android] locked_to chooses the id the engine gets; NNG.getDeviceIDs lists them all. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest
{
	@Test
	public void lockedToAndroidIdHandsTheEngineThatIdAndListsAll() throws Exception
	{
		sysTxt("[android]\nlocked_to=android_id\n");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
		Launch.start(null);
		// The engine line must match exactly, so any extra text after the id would fail the check.
		assertTrue(Launch.engineLog().contains("SetDeviceId 1234abcd5678ef90"));
		// IMEI, Android id, then SD ids (this host has no SD card)
		assertEquals("358240051111110,1234abcd5678ef90", NNG.getDeviceIDs());
	}
}
