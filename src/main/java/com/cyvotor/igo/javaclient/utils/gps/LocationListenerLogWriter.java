/*
 * Records LocationListener callbacks into a file as a binary stream that LocationListenerLogReader
 * can decode and LocationListenerLogPlayer can replay. The constructor writes a version header.
 * Each callback then writes a nanosecond timestamp, an int record code (0 location, 1 disabled, 2
 * enabled, 3 status), and that kind's fields, and flushes. Every callback also forwards to
 * LocationListenerLogger before writing. Write errors are logged and swallowed, so a failing log
 * never throws into the location provider's callback.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Helper class that lets you create a logs of Location updates. You can later replay them with LocationListenerLogPlayer
 */
public class LocationListenerLogWriter implements LocationListener {
    private static final String logname = "LocationListenerLogWriter";

    /**
     * The reader compares the first object in the file against this exact string, so changing the
     * record layout without changing it would make old and new files indistinguishable.
     */
    public static final String headerVersion = "LocationListener log v1.0";
    ObjectOutputStream out;
    /**
     * Base for writeTimestamp, taken from the monotonic nanoTime clock so wall-clock changes do
     * not distort the recorded gaps.
     */
    long startTime;

    /**
     * An open failure is logged and rethrown, so no half-built writer exists. The timing base is
     * set only after the header has been written.
     */
    public LocationListenerLogWriter(File logName) throws IOException {
        try {
            OutputStream os = new FileOutputStream(logName);
            out = new ObjectOutputStream(os);
            out.writeObject(headerVersion);
        } catch (IOException e) {
            Application.D1(logname, "error opening file: " + logName.getPath(), e);
            throw e;
        }
        startTime = System.nanoTime();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListenerLogger.onLocationChanged(location);
        try {
            writeTimestamp();
            out.writeInt(0);
            out.writeObject(location.getProvider());
            out.writeFloat(location.getAccuracy());
            out.writeDouble(location.getAltitude());
            out.writeFloat(location.getBearing());
            writeBundle(out, location.getExtras());
            out.writeDouble(location.getLatitude());
            out.writeDouble(location.getLongitude());
            out.writeFloat(location.getSpeed());
            out.writeLong(location.getTime());
            // Presence flags follow the values because the reader sets every value first and then
            // clears the absent ones.
            out.writeBoolean(location.hasAccuracy());
            out.writeBoolean(location.hasAltitude());
            out.writeBoolean(location.hasBearing());
            out.writeBoolean(location.hasSpeed());
            // Flushing per record means that everything up to the last completed callback is
            // already in the file if the process dies.
            out.flush();
        } catch (Exception e) {
            Application.D3(logname, "Error during location logging");
        }
    }

    /**
     * Closes the log file; later records are only logged as errors.
     */
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            Application.D3(logname, "Error closing the location log");
        }
    }

    /**
     * Writes only a zero entry count, so extras are never stored and the reader's readBundle loop
     * reads nothing.
     */
    protected void writeBundle(ObjectOutputStream out, Bundle extras) throws IOException {
        //TODO: implement bundle serialization
        out.writeInt(0);
    }

    protected void writeTimestamp() throws IOException {
        // Elapsed nanoseconds since construction, for example 1,500,000,000 for a record written
        // 1.5 s after the writer was created. The player divides this by 1,000,000 to get
        // milliseconds.
        out.writeLong((System.nanoTime() - startTime));
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListenerLogger.onProviderDisabled(provider);
        try {
            writeTimestamp();
            // Code 1 must match case 1 in LocationListenerLogReader.readNextRecord.
            out.writeInt(1);
            out.writeObject(provider);
            out.flush();
        } catch (Exception e) {
            Application.D3(logname, "Error during location logging");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListenerLogger.onProviderEnabled(provider);
        try {
            writeTimestamp();
            // Code 2 must match case 2 in LocationListenerLogReader.readNextRecord.
            out.writeInt(2);
            out.writeObject(provider);
            out.flush();
        } catch (Exception e) {
            Application.D3(logname, "Error during location logging");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListenerLogger.onStatusChanged(provider, status, extras);
        try {
            writeTimestamp();
            // Code 3 is followed by provider, status and bundle, in that order, matching the
            // reader's case 3.
            out.writeInt(3);
            out.writeObject(provider);
            out.writeInt(status);
            writeBundle(out,extras);
            out.flush();
        } catch (Exception e) {
            Application.D3(logname, "Error during location logging");
        }
    }
}
