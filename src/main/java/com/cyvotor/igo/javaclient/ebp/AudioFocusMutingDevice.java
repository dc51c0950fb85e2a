/*
 * Mutes other audio by requesting Android audio focus on the configured navigation stream, and
 * releases that focus again on Unmute. The outcome is copied into the application's muted flag.
 * Mute requests focus with the stored gain mode and Unmute abandons it. The system later reports
 * focus changes through onAudioFocusChange on this same object, so one instance has to serve as
 * the listener for both the request and the abandon.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;

public class AudioFocusMutingDevice implements AudioManager.OnAudioFocusChangeListener, IMutingDevice {
	private static String logname = "AudioFocusMutingDevice";
	/**
	 * Gain mode passed to requestAudioFocus. It defaults to transient gain and is replaced only by
	 * a positive value.
	 */
	int mFocusGainMethod = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	
	public AudioFocusMutingDevice () {
	}
	
	public AudioFocusMutingDevice (int focusGainMethod) {
		setFocusGainMethod(focusGainMethod);
	}
	
	@Override
	public void Mute() {
		int iStream = Config.navigation_audio_stream;
		Application.D3("AudioFocusMutingDevice", "Mute(" + iStream + ")"); 
		int iAudioFocusRequestResult =
				Application.getAudioManager().requestAudioFocus(
					this, iStream, mFocusGainMethod);
		String success ;
		success = (iAudioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ?
				"yes" : "no";
		Application.D4(logname,
				"Requested focus; stream='" + String.valueOf(iStream) + "', " +
				"success='" + success + "'");
		// The muted flag is false only when the request returns AUDIOFOCUS_REQUEST_GRANTED; any
		// other result, such as AUDIOFOCUS_REQUEST_FAILED, sets it to true.
		Application.setMuted(iAudioFocusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}
	
	@Override
	public void Unmute() {
		Application.D3("AudioFocusMutingDevice", "Unmute(" +
				Config.navigation_audio_stream + ")");
		Application.D4(logname, "abandoning focus");
		Application.getAudioManager().abandonAudioFocus(this);
		Application.setMuted(true);
	}
	
	public int getFocusGainMethod() {
		return mFocusGainMethod;
	}
	
	@Override
	public void onAudioFocusChange(int iFocusChange) {
		switch (iFocusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Application.D4(logname, "audio focus gained");
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			Application.D4(logname, "transient audio focus gained");
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			Application.D4(logname, "transient audio focus gained, may duck");
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			Application.D4(logname, "transient exclusive audio focus gained");
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			Application.D4(logname, "audio focus lost");
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Application.D4(logname, "transient audio focus lost");
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Application.D4(logname, "transient audio focus lost, can duck");
			break;
		default:
			Application.D4(logname, "unknown audio focus notify; type='" +
						String.valueOf(iFocusChange) + "'");
		}
		// Android's focus-loss codes are negative and its gain codes positive. Any loss, including
		// the transient and duckable ones, therefore sets the muted flag, and any gain clears it.
		Application.setMuted(iFocusChange < 0);
	}
	
	public void setFocusGainMethod (int focusGainMethod) {
		// A zero or negative value is ignored and the previous mode is kept.
		if (focusGainMethod > 0) mFocusGainMethod = focusGainMethod;
	}
}
