/*
 * Stands in when the real TTS cannot be loaded. Every setting call does nothing and
 * setLanguageAndVoice reports failure. say reports each request finished at once, so callers
 * waiting on TTS_Finished still proceed.
 */
package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

/**
 * Dummy TTS engine.
 * Used if TTS is not available.
 */
final class TTSSpeaker_Empty implements TTSSpeaker {
    public void create() {}
    public void destroy() {}
    public void setMuted(boolean muted) {}
    public boolean setLanguageAndVoice(String language, String voice) { return false; }
    public void setSpeed(int percent) {}
    public void setSampleRate(int sampleRate) {}
    public void say(final int requestNumber, String str) {
        ServerRunner.callNNG(new Runnable() { public void run() { NNG.TTS_Finished(requestNumber); } }, ServerRunner.getEngineIndex());
    }
    public void stop() {}
}
