/*
 * Tests calls from Java into the engine through AndroidGo. One launches the app, checks the reply
 * logged by the contacts batch, then raises the stream to its maximum and sees the volume-change
 * broadcast forwarded to the engine. The other shows that a call whose argument type the path does
 * not accept is refused through its callback and is never queued.
 */
package com.cyvotor.igo.javaclient.androidgo;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.expect;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Java calls the engine: AndroidGo.callIgo and batches, run by ServerRunner's status thread. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallTest
{
	@Test
	public void volumeChangeAndContactsSettingReachEngine() throws Exception
	{
		PrimoActivity activity = Launch.start(null);
		// MailSmsContacts' batch: the engine answers the default, then the batch reports
		assertTrue(logged("MailSmsContacts:old_insert_contact_method = true"));

		AudioManager audio = activity.getSystemService(AudioManager.class);
		int stream = Config.navigation_audio_stream;
		// The volume is set before the broadcast, which names only the stream type.
		audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream), 0);
		activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
		// the full volume scales to 255
		expect("android.external_set_volume", 255);
	}

	@Test
	public void unsupportedArgumentIsRefusedAtOnce()
	{
		final Boolean[] told = { null };
		// The refusal is synchronous: told is already set when callIgo returns, and nothing is
		// left queued.
		AndroidGo.getInstance().callIgo("android.external_set_volume", (query, success) -> told[0] = success, 0.5f);
		assertEquals(Boolean.FALSE, told[0]);
		assertFalse(AndroidGo.getInstance().hasActionsToProcess());
	}
}
