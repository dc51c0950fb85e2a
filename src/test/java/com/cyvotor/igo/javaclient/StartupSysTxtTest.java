/*
 * Covers reading sys.txt from the card folder. One test launches the app and checks that screen_xy
 * yields the engine's size parameters and frame, and that the muting device name selects
 * AudioFocusMutingDevice. The other reloads Config from a file full of malformed lines, then again
 * with no file present.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartupSysTxtTest
{
	@Test
	public void sysTxtInTheCardFolderSetsScreenSizesAndMutingDevice() throws IOException
	{
		sysTxt("[rawdisplay]\nscreen_xy = \"400_300:800x480/480x800\"\n[sound]\nandroid_muting_device_name=audiofocus\n");
		final PrimoActivity activity = Launch.start(null);
		// the portrait display (width < height) gets the entry's pairs swapped
		assertArrayEquals(new int[] {480, 800, 800, 480},
				new int[] {NNG.intParams[4], NNG.intParams[5], NNG.intParams[6], NNG.intParams[7]});
		assertTrue(Launch.engineLog().contains("frame 480x800"));
		assertTrue(activity.getMutingDevice() instanceof AudioFocusMutingDevice);
	}

	@Test
	public void badLinesAreSkippedAndTheRestIsRead() throws IOException
	{
		sysTxt("# comment\n[gps]\nno equals sign\n=5\ndefault_latitude = 47.5 ; where\n"
				+ "[Android]\nbad_quote = \"open\nLocked_To = \"a;b\" # comment\nbackground_shutdown_timeout = 0x10\n"
				+ "wait_for_closing_igo = maybe\ngravis71g_build_model_names = M1, M2\n");
		Config.reload(0);
		// The trailing ; comment is stripped from the number.
		assertEquals(47.5, Config.default_latitude, 0);
		assertTrue(Config.useDefaultLocation());
		// Section and key names match regardless of case; a quoted value keeps its ; and drops the
		// # comment after the closing quote.
		assertEquals("a;b", Config.getString("android", "locked_to", null));
		// A value with an unclosed quote is not stored, so the default comes back.
		assertEquals("-", Config.getString("android", "bad_quote", "-"));
		// The 0x prefix is read as hex: 0x10 is 16.
		assertEquals(16, Config.background_shutdown_timeout);
		assertTrue(Config.wait_for_closing_igo);
		// The list is split at commas, and the spaces are trimmed.
		assertArrayEquals(new String[] {"M1", "M2"}, Config.gravis71g_build_model_names);

		// a missing file leaves the defaults
		new File(Config.sdcardDir + "sys.txt").delete();
		// Reloading with no file resets the values taken from the earlier read.
		Config.reload(0);
		assertFalse(Config.useDefaultLocation());
		assertEquals(0, Config.background_shutdown_timeout);
	}
}
