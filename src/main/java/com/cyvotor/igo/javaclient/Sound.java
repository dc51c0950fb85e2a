/*
 * Streams PCM buffers from the native side to an Android AudioTrack and maps a 0–255 volume scale
 * onto the OS stream volume. Callers queue buffers with playBuffer under playerLock, and the one
 * PlayerThread started by the constructor polls them, writes them to the track and reports each
 * finished buffer through NNG.Sound_Finished. The start method must run before playback: it first
 * drains the player through stopp, then recreates the track. The class also listens for
 * volume-change broadcasts and forwards the new volume to the native side, ignoring the event its
 * own setVolume causes.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class Sound extends BroadcastReceiver implements IFunctorCollection, IReceiver {

    public static Sound getInstance() {
        // A new instance registers itself in the static instance field and starts its player
        // thread from the constructor.
        return instance != null ? instance : new Sound();
    }

    public boolean canPlayBuffer() {
        synchronized (playerLock) {
            int size = queuedBuffers.size();
            // Free slots are the capacity minus the queued buffers minus the one being played; for
            // example 4 buffers with 2 queued and 1 playing leaves 1, so this returns true.
            int numberOfFreeBuffers = numberOfBuffers - size - (null == playingBuffer ? 0 : 1);
            return 0 < numberOfFreeBuffers;
        }
    }

    public int getVolume() {
        AudioManager am = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(mSoundStream);
        int volume = am.getStreamVolume(mSoundStream);
        // Integer division truncates, so with a stream maximum of 15 and a current level of 7 the
        // result is 255*7/15 = 119.
        return (OS_MAX_VOLUME * volume) / max;
    }

    public void init(final Activity activity) {
        if (activity != null) {
            // Makes the hardware volume keys adjust the navigation stream while this activity is
            // in front.
            activity.setVolumeControlStream(mSoundStream);
        }
    }

    public boolean isPlaying() {
        synchronized (playerLock) {
            return (null != playingBuffer) || !queuedBuffers.isEmpty();
        }
    }

    public void linkControlBuffer(int control) {
        Buffer b = null;
        synchronized (playerLock) {
            // A control value goes onto the last queued buffer, or else the playing one, so it is
            // reported only once playback gets past that buffer.
            if (!queuedBuffers.isEmpty()) {
                b = queuedBuffers.getLast();
            } else if (null != playingBuffer) {
                b = playingBuffer;
            }
            if (null != b) {
                b.pctrl.add(control);
            }
        }
        // With nothing pending, a flush is requested and the control is reported at once with
        // buffer handle 0 and the terminating 0.
        if (null == b) {
            playerThread.flush();
            NNG.Sound_Finished(0, new int[]{control, 0});
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This flag is set while setVolume changes the stream itself, so that change is not echoed
        // back to the native side.
        if (mIgnoreVolumeChangedEvent) {
            Application.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
        } else {
            final int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
            if (streamType == mSoundStream) {
                Application.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");
                AudioManager am = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
                int mode = am.getRingerMode();

                final int streamValue = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                // Raising the stream above zero while the ringer is silent or on vibrate switches
                // the ringer back to normal.
                if (streamValue > 0) {
                    if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
                AndroidGo.getInstance().callIgo("android.external_set_volume", null, getVolume());
            }
        }
    }

    public int playBuffer(final byte[] buf, final int pbuf) {
        synchronized (playerLock) {
            // The notify wakes the player thread if it is waiting for work; the return value is
            // the free slot count after queuing, clamped at 0.
            queuedBuffers.add(new Buffer(buf, pbuf));
            playerLock.notify();
            int size = queuedBuffers.size();
            int numberOfFreeBuffers = numberOfBuffers - size - (null == playingBuffer ? 0 : 1);
            return Math.max(0, numberOfFreeBuffers);
        }
    }

    @Override
    public synchronized void register() {
        // The same config key is checked in unregister, so registering and unregistering stay
        // paired.
        if (!Config.getBool("sound", "disable_volume_changed_action", false)) {
            Application.anApplication.registerReceiver(this,
                    new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        }
    }

    @Override
    public void registerFunctors() {
        AndroidGo igo = AndroidGo.getInstance();
        Application.D4(logname, "registering getVolume and setVolume");
        igo.registerFunctor("android.getVolume", this, "getVolume");
        igo.registerFunctor("android.setVolume", this, "setVolume");
    }

    public void setMuted(boolean b) {
        Application.D4(logname, "setMuted: " + b);
        synchronized (playerLock) {
            // The notify happens only on a real change; playSome checks mMuted in its write loop,
            // so muting stops writing part-way through a buffer.
            if (b != mMuted) {
                mMuted = b;
                playerLock.notify();
            }
        }
    }

    public void setVolume(int volume) {
        AudioManager am = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(mSoundStream);
        // Rounds up, the inverse of getVolume: with a maximum of 15, 119 gives (1785+254)/255 = 7,
        // and 1 gives 1, so any nonzero volume maps to at least one step.
        volume = (volume * max + OS_MAX_VOLUME - 1) / OS_MAX_VOLUME;
        int currentVolume = am.getStreamVolume(mSoundStream);
        if (currentVolume != volume) {
            Application.D4(logname, String.format("Volume set to: %d / %d", volume, max));
            // turn off volume changed event handling
            mIgnoreVolumeChangedEvent = true;
            am.setStreamVolume(mSoundStream, volume, 0);
            // turn on event handling
            mIgnoreVolumeChangedEvent = false;
        }
    }

    public void start(int sampleRate, int channels, int bpsample, int samples, int numBuffers) {
        Application.D4(logname, "start " + sampleRate + " " + channels + " " + bpsample + " " + samples + " " + numBuffers);
        numberOfBuffers = numBuffers;
        // Waits until the player thread is idle and the queue is empty, so the old track is not
        // released while a write is running.
        playerThread.stopp();
        int format = (bpsample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int channelm = (channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        if (null != track) {
            track.release();
        }
        // The product samples*numBuffers is passed as the track's buffer size in bytes.
        track = new AudioTrack(mSoundStream, sampleRate, channelm, format, samples * numBuffers, AudioTrack.MODE_STREAM);
        Application.D4(logname, "created AudioTrack, state: " + track.getState());
        playerThread.startt();
    }

    @Override
    public synchronized void unregister() {
        if (!Config.getBool("sound", "disable_volume_changed_action", false)) {
            Application.anApplication.unregisterReceiver(this);
        }
    }

    final class PlayerThread extends Thread {

        /**
         * The flag flushRequested is set by flush and cleared by the loop, and hasUnflushed
         * records that data was written since the last track flush; inloop marks work done outside
         * the lock so stopp can see the thread is busy.
         */
        private boolean flushRequested = false;
        private boolean hasUnflushed = false;
        private boolean inloop = false;

        PlayerThread() {
            super("Sound.PlayerThread");
        }

        // reports the finished buffer and its control values (terminated by 0) to the native side
        private void endSome() {
            int pbuf;
            int[] pctrl;
            synchronized (playerLock) {
                // A 0 is appended to terminate the control list, which is copied into an array
                // before playingBuffer is cleared; the native call runs outside the lock.
                pbuf = playingBuffer.pbuf;
                playingBuffer.pctrl.add(0);
                pctrl = new int[playingBuffer.pctrl.size()];
                int i = 0;
                for (int v : playingBuffer.pctrl) {
                    pctrl[i++] = v;
                }
                playingBuffer = null;
            }
            NNG.Sound_Finished(pbuf, pctrl);
        }

        private void flushTrack() {
            if (null != track) {
                track.flush();
            }
        }

        private void playSome() {
            if (null != track) {
                int off = 0;
                int len = playingBuffer.buf.length;
                // A write may accept fewer bytes than offered, so the offset advances by the
                // returned count; if muted, the rest is skipped but the buffer is still reported
                // as finished.
                while (off < len && !mMuted) {
                    int status = track.write(playingBuffer.buf, off, len - off);
                    if ((AudioTrack.ERROR_INVALID_OPERATION == status) || (AudioTrack.ERROR_BAD_VALUE == status)) {
                        Application.D2(logname, "cant write audio: " + status);
                        return;
                    } else {
                        off += status;
                        hasUnflushed = true;
                        // Playback starts after the first successful write, so the track has data
                        // when it plays.
                        startTrack();
                    }
                }
            } else {
                Application.D2(logname, "Cannot write audio, track is null, navigation_audio_stream is misconfigured?");
            }
        }

        private void startTrack() {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
        }

        private void stopTrack() {
            if (null != track && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.stop();
            }
        }

        public void flush() {
            synchronized (playerLock) {
                flushRequested = true;
                playerLock.notify();
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (playerLock) {
                        // When the queue is empty, poll returns null; the thread waits only if no
                        // flush is pending, so a flush request still runs one pass with no buffer.
                        playingBuffer = queuedBuffers.poll();
                        if ((null == playingBuffer) && !flushRequested) {
                            playerLock.wait();
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupting the thread ends playback for good.
                    break;
                }

                inloop = true;
                if (null != playingBuffer) {
                    playSome();
                }

                final boolean doFlush;
                synchronized (playerLock) {
                    // The track is flushed when a flush was asked for and data was written, or
                    // when the finished buffer carries control values.
                    doFlush = (flushRequested && hasUnflushed) || ((null != playingBuffer) && !playingBuffer.pctrl.isEmpty());
                    flushRequested = false;
                }
                if (doFlush) {
                    flushTrack();
                    hasUnflushed = false;
                }

                // final 0 in pctrl.
                if (null != playingBuffer) {
                    endSome();
                }

                // The track is stopped only when nothing more is queued, so back-to-back buffers
                // play without a stop between them.
                boolean stopTrack = false;
                synchronized (playerLock) {
                    stopTrack = queuedBuffers.isEmpty();
                }
                if (stopTrack) {
                    stopTrack();
                }
                inloop = false;
            }
        }

        public void startt() {
        }

        /**
         * Keeps asking for a flush and waits up to 100 ms at a time until the thread is out of its
         * loop with no playing or queued buffer.
         */
        public void stopp() {
            while (true) {
                flush();
                synchronized (playerLock) {
                    if (inloop || (null != playingBuffer) || !queuedBuffers.isEmpty()) {
                        try {
                            // wait, unlike sleep, lets the player thread take the lock meanwhile
                            playerLock.wait(100);
                        } catch (java.lang.InterruptedException ie) {
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    class Buffer {

        final byte[] buf; // PCM samples
        /**
         * Control values added by linkControlBuffer, reported with a terminating 0 when the buffer
         * finishes.
         */
        final List<Integer> pctrl = new ArrayList<Integer>();
        /**
         * Handle given back unchanged as the first argument of Sound_Finished.
         */
        final int pbuf;

        Buffer(byte[] buf, int pbuf) {
            this.buf = buf;
            this.pbuf = pbuf;
        }
    }
    ;

    private static final String logname = "Sound";

    private static final int OS_MAX_VOLUME = 255;

    public static Sound instance;

    /**
     * Set by start; it is 0 before then, so canPlayBuffer returns false.
     */
    private int numberOfBuffers;

    public final int mSoundStream = Config.navigation_audio_stream;

    private boolean mIgnoreVolumeChangedEvent = false;

    private AudioTrack track = null;

    private final LinkedList<Buffer> queuedBuffers = new LinkedList<Buffer>();
    private Buffer playingBuffer = null;
    /**
     * This lock guards the queue, playingBuffer, the flush flags and mMuted; new String makes it a
     * distinct object, not a shared interned literal.
     */
    private final String playerLock = new String("Sound.playerLock");
    private boolean mMuted = false;
    private final PlayerThread playerThread;

    protected Sound() {
        instance = this;
        playerThread = new PlayerThread();
        playerThread.start();
    }
}
