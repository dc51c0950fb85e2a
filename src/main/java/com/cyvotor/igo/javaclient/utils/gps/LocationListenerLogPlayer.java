/*
 * Replays a log written by LocationListenerLogWriter on its own thread, handing each record to a
 * LocationListener with the gaps between records kept close to how they were recorded. Each pass
 * opens the file and wraps it in a LocationListenerLogReader. It then alternates readNextTimestamp
 * and readNextRecord until the reader reports end of data or a stop is requested. With autoRepeat
 * it starts again from the file's beginning. The doStop and dropRecords flags are written by other
 * threads and read by the playback loop.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.LocationListener;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Helper class that lets you replay the log file written by LocationListenerLogWriter
 */
public class LocationListenerLogPlayer extends Thread {
    private static final String logname = "LocationListenerLogPlayer";

    File sourceFile;
    boolean autoRepeat;
    /**
     * Volatile so that a StopPlayer or enable call from another thread is seen by the running loop
     * without extra locking.
     */
    private volatile boolean doStop = false;
    private volatile boolean dropRecords = false;
    LocationListener listener;

    /**
     * Playback starts as soon as the object is built, so the listener can get callbacks before the
     * constructor's caller continues.
     */
    public LocationListenerLogPlayer(LocationListener l, File sourceFile, boolean autoRepeat) {
        try {
            this.sourceFile = sourceFile;
            this.autoRepeat = autoRepeat;
            this.listener = l;
            start();
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * The interrupt wakes a pending Thread.sleep, which throws InterruptedException and ends
     * playback through run's catch block.
     */
    public void StopPlayer() {
        doStop = true;
        interrupt();
    }

    /**
     * Disabling does not pause playback: records keep being read and timed but are not delivered,
     * so the replay keeps moving while disabled.
     */
    public void enable(boolean doIt) {
        dropRecords = !doIt;
    }

    public void run() {
        Application.D3(logname, "Starting log playback.");
        try {
            do {
                InputStream is = new FileInputStream(sourceFile);
                ObjectInputStream ois = new ObjectInputStream( is );
                LocationListenerLogReader reader = new LocationListenerLogReader(listener, ois);
                long nextCommandTimestamp = 0;
                long systemTimestamp = 0;
                while (!reader.isEOF() && !doStop) {
                    long commandTimestamp = reader.readNextTimestamp();
                    long now = SystemClock.elapsedRealtime();
                    // Recorded timestamps are nanoseconds since the writer was created, so
                    // dividing by 1,000,000 gives the recorded gap in milliseconds.
                    long deltaTimestamp = (commandTimestamp - nextCommandTimestamp) / 1000000;
                    long deltaSystem = now - systemTimestamp;
                    // Subtracts the time already spent since the last scheduled slot. For example,
                    // a 2000 ms recorded gap with 300 ms elapsed gives a 1700 ms sleep. The first
                    // record never waits.
                    long deltaCompensated = nextCommandTimestamp ==0 ? 0 : deltaTimestamp - deltaSystem;
                    if (deltaCompensated > 0) {
                        // Advancing by the recorded gap rather than resetting to now keeps timing
                        // errors from adding up across records. When playback has fallen behind,
                        // it resyncs to now and does not sleep.
                        systemTimestamp += deltaTimestamp;
                    } else {
                        systemTimestamp = now;
                        deltaCompensated = 0;
                    }
                    nextCommandTimestamp = commandTimestamp;
                    if (deltaCompensated > 2000) {
                        Application.D3(logname, "Waiting before next command " + deltaCompensated + " ms");
                    }
                    Thread.sleep(deltaCompensated);
                    reader.readNextRecord(dropRecords);
                }
                ois.close();
                if (!reader.isValid) {
                    break; // a bad header stays bad: repeating would only spin
                }
            } while (autoRepeat && !doStop);
        } catch (Exception e) {
            Application.D3(logname, "Exception during log playback:" + e);
        }
        Application.D3(logname, "Log playback finished.");
    }
}
