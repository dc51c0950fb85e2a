/*
 * Starts the app and checks that a loading dialog was shown, the map is the content view and the
 * engine calls came in order.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchStartsTheEngineAndShowsItsFrame()
	{
		final PrimoActivity activity = Launch.start(null);
		assertNotNull(Launch.loadingMessage);
		assertTrue(Launch.showsMap(activity));
		final String log = String.join("\n", Launch.engineLog());
		int at = -1;
		for (String call : new String[] {"chdir ", "SetDeviceId 358240051111110", "StartEngine", "status 500", "frame "})
		{
			// Each search starts past the previous match, so the calls must appear in this order,
			// though other lines may sit between them.
			final int next = log.indexOf(call, at + 1);
			assertTrue(call + " after the one before in\n" + log, next > at);
			at = next;
		}
	}
}
