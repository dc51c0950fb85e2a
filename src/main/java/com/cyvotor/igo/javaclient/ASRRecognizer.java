/*
 * Creates the platform speech recognizer when a recognition service exists and ties its lifetime
 * to one IgoActivity through the activity-destroyed callback.
 */
package com.cyvotor.igo.javaclient;

import android.speech.SpeechRecognizer;

/**
 * Holds the platform speech recognizer for one activity and releases it when that activity is
 * destroyed. The recognizer is null where the device offers no recognition service.
 */
public final class ASRRecognizer implements OnActivityDestroyedListener {
	private static final String logname = "ASRRecognizer";

	private SpeechRecognizer mRecognizer;

	/**
	 * Must run on the activity's UI thread, as SpeechRecognizer requires.
	 */
	public ASRRecognizer(final IgoActivity activity) {
		if (SpeechRecognizer.isRecognitionAvailable(activity)) {
			mRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
			Application.D4(logname, "speech recognizer created");
		} else {
			mRecognizer = null;
			Application.D3(logname, "no speech recognition service");
		}
		// Registering after the field is assigned means the callback finds mRecognizer either
		// built or null.
		activity.registerOnActivityDestroyedListener(this);
	}

	@Override
	public void onActivityDestroyed(IgoActivity activity) {
		if (mRecognizer != null) {
			mRecognizer.destroy();
			// Cleared so a second destroy callback does not call destroy again.
			mRecognizer = null;
			Application.D4(logname, "speech recognizer released");
		}
	}
}
