/*
 * Mutes by setting the system mute flag of the music stream through the shared audio manager. Mute
 * sets the flag and Unmute clears it, and each call writes a debug log first.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;

public class AndroidMutingDevice implements IMutingDevice {

	public AndroidMutingDevice ()
	{
	}
	
	@Override
	public void Mute() {
		Application.D3("AndroidMutingDevice", "Mute(" +
				Config.navigation_audio_stream + ")");
		Application.getAudioManager().setStreamMute(
				AudioManager.STREAM_MUSIC, true);
	}

	@Override
	public void Unmute() {
		Application.D3("AndroidMutingDevice", "Unmute(" +
				Config.navigation_audio_stream + ")");
		Application.getAudioManager().setStreamMute(
				AudioManager.STREAM_MUSIC, false);
	}

}
