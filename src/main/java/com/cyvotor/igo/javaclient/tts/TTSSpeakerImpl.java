/*
 * Speaks text through Android's TextToSpeech engine and reports each finished or skipped request
 * back through NNG.TTS_Finished, on the engine index given by ServerRunner. create starts the
 * engine asynchronously, and its onInit callback only records the status. The rest of the setup
 * (rate, pitch, completion listener, pending language) happens lazily inside isReadyToSpeak, which
 * every speaking or setting operation calls under mTTSLock. Settings given before the engine is
 * ready are kept in fields and applied once it is. Requests that cannot be spoken are reported as
 * finished at once instead of being dropped.
 */
package com.cyvotor.igo.javaclient.tts;

import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.util.HashMap;
import java.util.Locale;

/**
 * TTS engine.
 */
final class TTSSpeakerImpl implements TTSSpeaker {
    private static final String logname = "TTSSpeakerImpl";
    /**
     * Null until create runs, and null again after destroy; a non-null engine may still be
     * starting while mCreating is true.
     */
    private TextToSpeech mTTSEngine = null;
    private boolean mCreating = false;
    private boolean mInited = false;
    private boolean mReadyToSpeak = false;
    /**
     * Status passed to onInit; init reads it only after mCreating has gone false.
     */
    private int mInitStatus;
    /**
     * Rate and pitch are kept here so that values set before the engine is ready are applied later
     * in init.
     */
    private float mSpeechRate = 1.0f;
    private float mPitch = 1.0f;
    private Locale mLocale = null;
    private String mLanguage = null;
    private String mVoice = null;
    /**
     * False means mLanguage still has to be applied to the engine; isReadyToSpeak does that once
     * speaking becomes possible.
     */
    private boolean mLanguageIsSet = true;
    private boolean mMuted = false;
    /**
     * new String gives a distinct object, so this monitor is not shared with other code using the
     * same literal; it guards all the state above, including from the onInit callback.
     */
    private final String mTTSLock = new String("TTSLock");

    /**
     * Runs once per engine, after onInit. It records whether speaking is possible and, only on
     * success, applies the stored rate and pitch and registers the completion listener.
     */
    private void init() {
        // Set TTS usability
        if(! mInited) {
            mReadyToSpeak = mInitStatus == TextToSpeech.SUCCESS;
            if(mReadyToSpeak) {
                mTTSEngine.setSpeechRate(mSpeechRate);
                mTTSEngine.setPitch(mPitch);
                mTTSEngine.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    public void onUtteranceCompleted(String callId) {
                        Application.D5(logname, "onUtteranceCompleted: " + callId);
                        // the utterance id is "requestNumber,engineIndex"
                        int comma = callId.indexOf(',');
                        // For an id of "12,1" this gives request 12 completed on engine 1;
                        // negative request numbers are not reported back.
                        final int requestNumber = Integer.parseInt(callId.substring(0, comma));
                        final int calledEngine = Integer.parseInt(callId.substring(comma + 1));
                        if(requestNumber >= 0) {
                            ServerRunner.callNNG(new Runnable() { public void run() { Application.D5(logname, "calling TTS_Finished: " + requestNumber); NNG.TTS_Finished(requestNumber); } }, calledEngine);
                        }
                    }
                });
            }
            mInited = true;
        }
    }

    /**
     * Returns true only when the engine exists, onInit has arrived and init succeeded. A call made
     * with no engine starts create and returns false. Callers already hold mTTSLock, and Java
     * monitors are reentrant.
     */
    private boolean isReadyToSpeak() {
        boolean readyToSpeak = false;
        synchronized(mTTSLock) {
            // If the TTS has not been created or it is creating nothing will be said.
            if(mTTSEngine == null) {
                Application.D5(logname, "isReadyToSpeak: mTTSEngine == null: calling create()");
                create();
            }
            else if(mCreating) {
                Application.D5(logname, "isReadyToSpeak: mCreating: nop");
            }
            else
            {
                // Double check: init has not been completed
                if(! mInited) {
                    Application.D5(logname, "isReadyToSpeak: ! mInited: calling init()");
                    init();
                }

                // Double check: unable to speak
                if(! mReadyToSpeak) {
                    Application.D5(logname, "isReadyToSpeak: ! mReadyToSpeak: nop");
                }
                else
                {
                    // Double check: the language is not set.
                    // This can happen if the language changes while the engine is starting up
                    if(! mLanguageIsSet) {
                        Application.D5(logname, "isReadyToSpeak: ! mLanguageIsSet: calling setLanguageAndVoiceBody()");
                        setLanguageAndVoiceBody();
                        mLanguageIsSet = true;
                    }
                    readyToSpeak = true;
                }
            }
        }
        return readyToSpeak;
    }

    /**
     * Applies mLanguage to the engine, so mTTSEngine must be non-null when this is called.
     */
    private boolean setLanguageAndVoiceBody() {
        boolean langAndVoiceIsSet = true;
        if(mLanguage != null) {
            // mLanguage has a form like fr-FR-x-cyr
            // build a locale from up to three of its parts.
            String[] s = mLanguage.split("[-_]");
            // For "fr-FR-x-cyr" the parts are fr, FR, x and cyr, so the default case builds
            // Locale("fr", "FR", "x") and the last part is ignored.
            switch(s.length) {
            case 1:
                mLocale = new Locale(s[0]);
                break;
            case 2:
                mLocale = new Locale(s[0], s[1]);
                break;
            default:
                mLocale = new Locale(s[0], s[1], s[2]);
                break;
            }
            int ret = mTTSEngine.setLanguage(mLocale);
            if(ret >= 0) { // non-negative values mean the language is available
                Application.D2(logname, "Setting TTS language; locale='" + mLocale.toString() + "'");
            } else {
                Application.D2(logname, "No TTS support for this language; locale='" + mLocale.toString() + "'");
                langAndVoiceIsSet = false;
            }
        } else {
            Application.D2(logname, "Internal error: mLanguage is not set.");
            langAndVoiceIsSet = false;
        }
        return langAndVoiceIsSet;
    }

    public void create() {
        synchronized(mTTSLock) {
            Application.D5(logname, "create()");
            // Does nothing while an engine exists or is starting, so repeated calls from
            // isReadyToSpeak create at most one engine.
            if(mTTSEngine == null && !mCreating) {
                mCreating = true;
                mInited = false;
                mReadyToSpeak = false;
                // Reset so the new engine gets init and the stored language again once it reports
                // in.
                mLanguageIsSet = false;
                mTTSEngine = new TextToSpeech(Application.anApplication, new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        Application.D5(logname, "TTS onInit: " + status);
                        synchronized(mTTSLock) {
                            mInitStatus = status;
                            mCreating = false;
                        }
                    }});
            }
        }
    }

    public void destroy() {
        synchronized(mTTSLock) {
            Application.D5(logname, "destroy()");
            if(mTTSEngine != null) {
                mTTSEngine.stop();
                mTTSEngine.shutdown();
                mTTSEngine = null;
            }
            // An engine shut down before its onInit arrived is no longer being created.
            mCreating = false;
        }
    }

    public void setMuted(final boolean muted) {
        Application.D4(logname, "setMuted: " + muted);
        synchronized(mTTSLock) {
            // Only the change from unmuted to muted stops speech and reports an abort with request
            // -1.
            if(!mMuted && muted && mTTSEngine != null) {
                mTTSEngine.stop();
                // Send information about an abort
                ServerRunner.callNNG(new Runnable() { public void run() { NNG.TTS_Finished(-1); } }, ServerRunner.getEngineIndex());
            }
            mMuted = muted;
        }
    }

    public boolean setLanguageAndVoice(String language, String voice) {
        Application.D5(logname, "setLanguageAndVoice(" + language + "," + voice + ")");
        boolean ret = true;
        synchronized(mTTSLock) {
            // Set true first so the isReadyToSpeak call below does not apply the language itself;
            // the body is then called once here and its result is returned.
            mLanguageIsSet = true;
            mLanguage = language;
            mVoice = voice;
            if(isReadyToSpeak()) {
                ret = setLanguageAndVoiceBody();
            } else {
                // When not ready, the language is applied later by isReadyToSpeak, and true is
                // still returned.
                mLanguageIsSet = false;
            }
        }
        return ret;
    }

    public void setSpeed(int percent) {
        Application.D5(logname, "setSpeed(" + percent + ")");
        synchronized(mTTSLock) {
            // A percent of 150 gives rate 1.5; zero or a negative percent gives 0.01.
            float speed = percent > 0 ? (float)percent / 100 : 0.01f;
            boolean changed = mSpeechRate != speed;
            mSpeechRate = speed;
            // The engine is updated only when the rate changed; init applies mSpeechRate in any
            // case.
            if(isReadyToSpeak() && changed) {
                mTTSEngine.setSpeechRate(speed);
            }
        }
    }

    public void setSampleRate(int sampleRate) {
        Application.D5(logname, "setSampleRate(" + sampleRate + ")");
        synchronized(mTTSLock) {
            // Maps the sample rate to pitch relative to 11025: 22050 gives 2.0, 11025 gives 1.0,
            // and zero or negative gives 1.0.
            float pitch = sampleRate > 0 ? sampleRate / 11025.0f : 1.0f;
            mPitch = pitch;
            if(isReadyToSpeak()) {
                mTTSEngine.setPitch(pitch);
            }
        }
    }

    public void say(final int requestNumber, String str) {
        Application.D5(logname, "say(" + requestNumber + "," + str +")");
        synchronized(mTTSLock) {
            // Speech is appended to the engine queue. The utterance id carries the request number
            // and engine index so the completion listener can report to the right engine.
            if(isReadyToSpeak() && !mMuted) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + Application.getSoundStream());
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + requestNumber + "," + ServerRunner.getEngineIndex());
                Application.D5(logname, "requestId: " +requestNumber+" text = "+ str);
                mTTSEngine.speak(str, TextToSpeech.QUEUE_ADD, params);
            } else {
                // When muted or not ready, the request is reported finished right away, so the
                // caller does not wait for a completion that never comes.
                ServerRunner.callNNG(new Runnable() { public void run() { NNG.TTS_Finished(requestNumber); } }, ServerRunner.getEngineIndex());
            }
        }
    }

    /**
     * This method itself sends no TTS_Finished for the speech it cuts off.
     */
    public void stop() {
        synchronized(mTTSLock) {
            Application.D3(logname, "stop()");
            if(mTTSEngine != null) {
                mTTSEngine.stop();
            }
        }
    }
}
