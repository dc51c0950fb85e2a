package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Java calls the engine: AndroidGo.callIgo and batches, run by ServerRunner's status thread. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallTest
{
	static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void volumeChangeAndContactsSettingReachEngine()
	{
		PrimoActivity activity = Launch.start(null);
		// MailSmsContacts' batch: the engine answers the default, then the batch reports
		assertTrue(Launch.engineLog().contains("getSettingFromSysConfig android old_insert_contact_method default=0101"));
		assertTrue(Launch.runUntil(new BooleanSupplier() {
			public boolean getAsBoolean() { return logged("MailSmsContacts:old_insert_contact_method = true"); }
		}, 5000));

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int stream = Config.navigation_audio_stream;
		audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream), 0);
		activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
		// the full volume scales to 255: type byte 2 (int), then the value
		assertTrue(Launch.runUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Launch.engineLog().contains("callIgo android.external_set_volume 02000000ff size=5 urgent=0");
			}
		}, 5000));
	}

	@Test
	public void unsupportedArgumentIsRefusedAtOnce()
	{
		final Boolean[] told = { null };
		AndroidGo.getInstance().callIgo("android.external_set_volume", new AndroidGo.IActionSucceeded() {
			public void actionSucceeded(String query, boolean success) { told[0] = success; }
		}, 0.5f);
		assertEquals(Boolean.FALSE, told[0]);
		assertFalse(AndroidGo.getInstance().hasActionsToProcess());
	}
}
