package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.*;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SndScratch
{
	static void dump(String title) {
		System.out.println("==== " + title);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (!item.msg.contains("ServerRunner:"))
			System.out.println(item.msg);
		ShadowLog.clear();
	}
	@Test
	public void scratch() throws Exception
	{
		new File(Config.sdcardDir).mkdirs();
		FileWriter w = new FileWriter(Config.sdcardDir + "sys.txt");
		w.write("[debug]\nlogcat_level=5\n");
		w.close();
		final PrimoActivity activity = Launch.start(null);
		dump("start");
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> System.out.println("written " + data.length));
		Sound s = Application.getSoundInstance();
		s.start(8000, 1, 16, 400, 4);
		s.playBuffer(new byte[400], 11);
		s.linkControlBuffer(5);
		Launch.runUntil(() -> false, 1000);
		s.linkControlBuffer(6);
		Launch.runUntil(() -> false, 1000);
		dump("sound");
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TextToSpeech tts0 = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts0).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		System.out.println("lang " + NNG.TTS_SetLanguageAndVoice("en-US", "x"));
		Launch.runUntil(() -> false, 500);
		NNG.TTS_Say(3, "Turn left");
		Launch.runUntil(() -> false, 500);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		System.out.println("spoken " + shadowOf(tts).getLastSpokenText() + " lang " + shadowOf(tts).getCurrentLanguage() + " params " + ShadowTextToSpeech.getLastParams());
		android.speech.tts.UtteranceProgressListener l = org.robolectric.util.ReflectionHelpers.getField(tts, "mUtteranceProgressListener");
		System.out.println("listener " + l);
		l.onDone(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		Launch.runUntil(() -> false, 500);
		dump("tts");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "RINGING"));
		Launch.runUntil(() -> false, 500);
		shadowOf(tts).clearLastSpokenText();
		NNG.TTS_Say(4, "Turn right");
		Launch.runUntil(() -> false, 500);
		System.out.println("spoken " + shadowOf(tts).getLastSpokenText());
		dump("muted");
	}
}
