package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.Application;

/**
 * Factory for returning TTS Speaker instances.
 * Uses TTSSpeaker_Empty if the API to the TTS is not available or is unusable.
 */
public final class TTSSpeakerFactory {
    private static final String logname = "TTSSpeakerFactory";

    public static TTSSpeaker newInstance() {
        TTSSpeaker ttsSpeaker;
        try {
            // Loaded by name so that a missing class or TTS API fails here and is caught; such
            // failures are Errors, hence Throwable rather than Exception.
            ttsSpeaker = (TTSSpeaker)Class.forName("com.cyvotor.igo.javaclient.tts.TTSSpeakerImpl").newInstance();
        } catch(Throwable unusedThrowable) {
            Application.D1(logname, "TTS not available", unusedThrowable);
            ttsSpeaker = new TTSSpeaker_Empty();
        }
        return ttsSpeaker;
    }
}
