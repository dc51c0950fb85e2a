/*
 * Writes a language override file on the card and starts the app, then switches the locale and
 * checks the keys for each case.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The engine asks NNG.getOSLanguageKeys for the OS locale's language keys (raw oslangcodes). */
@RunWith(RobolectricTestRunner.class)
public class LanguageKeysTest
{
	@Test
	public void localeWithAndWithoutCountryAndTheCardsOverrides() throws Exception
	{
		new File(Config.sdcardDir + "content/config").mkdirs();
		// the card's file wins; an unquoted value ends at the end of its line
		Files.write(Paths.get(Config.sdcardDir + "content/config/oslangcodes.ini"),
				"it = italiano\nde = \"deutsch\"\n".getBytes());
		Launch.start(null);
		// The key for de comes from the card's quoted "deutsch", without the quotes. fr-rCA yields
		// no country entry, and an unknown language falls back to english US.
		final String[][] cases = { { "de-rAT", "german AT,deutsch" }, { "fr-rCA", "french" },
				{ "hu", "hungarian" }, { "it", "italiano" }, { "xx", "english US" } };
		for (String[] c : cases)
		{
			RuntimeEnvironment.setQualifiers(c[0]);
			assertEquals(c[0], c[1], NNG.getOSLanguageKeys());
		}
	}
}
