/*
 * Adds an Austrian German locale while the app runs and lets Robolectric recreate the activity for
 * the configuration change. It waits until the new activity shows the map and the engine has
 * stopped, started and drawn a frame, in that order. The language keys must then follow the new
 * locale.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The phone's language changes while the app runs; the engine starts again in the new one. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest
{
	@Test
	public void languageChangeRestartsTheEngineInTheNewLanguage()
	{
		Launch.start(null);
		ShadowLog.clear();
		RuntimeEnvironment.setQualifiers("+de-rAT");
		final PrimoActivity recreated = Launch.controller.configurationChange().get();
		assertTrue(Launch.runUntil(() -> Launch.showsMap(recreated)
				&& String.join("\n", Launch.engineLog()).matches("(?s).*StopEngine.*StartEngine.*frame .*"), 30000));
		assertEquals("german AT,german", NNG.getOSLanguageKeys());
	}
}
