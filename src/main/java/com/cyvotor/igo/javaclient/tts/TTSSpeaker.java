package com.cyvotor.igo.javaclient.tts;

/**
 * TTS interface.
 */
public interface TTSSpeaker {
    /**
     * Create the TTS and possibly start the initialization of data.
     * Note: The TTS will setup both asynchronously so we can't know if the setup is complete when this function returns.
     */
    void create();

    /**
     * Destroy the TTS.
     */
    void destroy();

    /**
     * Mute or unmute the speech.
     */
    void setMuted(boolean muted);

    /**
     * Set the language and voice to use.
     * @return false if the language could not be set, true otherwise
     */
    boolean setLanguageAndVoice(String language, String voice);

    /**
     * Change the speed.
     * @param percent Normally 100
     */
    void setSpeed(int percent);

    /**
     * Change the sample rate.
     * @param sampleRate The normal sample rate is 11025
     */
    void setSampleRate(int sampleRate);

    /**
     * Start saying something.
     * @param requestNumber A request number to keep track of requests.
     * @param str The string to turn into sound.
     */
    void say(int requestNumber, String str);

    /**
     * Stop saying the current message.
     */
    void stop();
}
