/*
 * Decodes one record stream produced by LocationListenerLogWriter and replays each record as a
 * LocationListener call. The constructor checks the header string first. Callers then alternate
 * readNextTimestamp and readNextRecord while isEOF is false. Once the header fails, isValid stays
 * false and every read method returns without touching the stream. Records are also passed to
 * LocationListenerLogger so that replayed calls show up in the debug log the same way live ones
 * do.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Helper class that decodes records written with LocationListenerLogWriter from an ObjectInputStream and sends them to corresponding handlers
 */
public class LocationListenerLogReader {
    private static final String logname = "LocationListenerLogReader";

    LocationListener listener;
    ObjectInputStream in;
    /**
     * Read directly by LocationListenerLogPlayer to avoid repeating a pass over a file whose
     * header is bad.
     */
    boolean isValid = true;

    /**
     * Consumes the header object right away, so the stream must be positioned at its very start
     * when passed in.
     */
    public LocationListenerLogReader(LocationListener l, ObjectInputStream ois) {
        this.listener = l;
        this.in = ois;
        try {
            String s = (String)ois.readObject();
            if (!LocationListenerLogWriter.headerVersion.equals(s)){
                Application.D2(logname, "Bad log file version!");
                isValid = false;
            }
        } catch (Exception e) {
            isValid = false;
            Application.D2(logname, "Bad log file version!");
        }
    }

    /**
     * Reports end of data when available() is zero. An invalid reader or an exception from
     * available() also counts as end of data, which stops the player's loop.
     */
    public boolean isEOF() {
        boolean rc = true;
        try {
            if (isValid)
                rc = in.available() == 0;
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * Reads an int entry count and then that many key/value object pairs, which keeps the stream
     * positioned at the field after the bundle. The returned Bundle holds none of the read
     * entries. A count of 0, which is all the writer emits, reads nothing more.
     */
    public Bundle readBundle() throws IOException, ClassNotFoundException {
        Bundle res = new Bundle();
        int sz = in.readInt();
        while (sz-- > 0) {
            String key = (String)in.readObject();
            Object val = in.readObject();
            //TODO: resolve bundle value types
        }
        return res;
    }

    /**
     * Reads one record body after its timestamp. Codes 0-3 and each field order must match
     * LocationListenerLogWriter exactly. Read failures are rethrown as RuntimeException, which
     * ends the player's playback through its catch(Exception).
     */
    public void readNextRecord(boolean drop) {
        if (!isValid)
            return;
        try {
            // The int code selects the record kind. An unknown code reads nothing further and
            // falls out of the switch, leaving the stream at that record's body.
            switch (in.readInt()) {
                case 0:
                    // The field order must match the writer's onLocationChanged exactly, because
                    // ObjectInputStream fields carry no names.
                    Location loc = new Location((String)in.readObject());
                    loc.setAccuracy(in.readFloat());
                    loc.setAltitude(in.readDouble());
                    loc.setBearing(in.readFloat());
                    loc.setExtras(readBundle());
                    loc.setLatitude(in.readDouble());
                    loc.setLongitude(in.readDouble());
                    loc.setSpeed(in.readFloat());
                    loc.setTime(in.readLong());
                    // Each setter above marks its field present, so these flags, written after the
                    // values, clear the ones that were absent when recorded.
                    if (!in.readBoolean()) loc.removeAccuracy();
                    if (!in.readBoolean()) loc.removeAltitude();
                    if (!in.readBoolean()) loc.removeBearing();
                    if (!in.readBoolean()) loc.removeSpeed();
                    // With drop set, the whole record has still been read, so the next timestamp
                    // lines up correctly; only delivery is skipped.
                    if(!drop){
                        LocationListenerLogger.onLocationChanged(loc);
                        listener.onLocationChanged(loc);
                    }
                    break;
                case 1:
                    String providerName = (String)in.readObject();
                    if(!drop){
                        LocationListenerLogger.onProviderDisabled(providerName);
                        listener.onProviderDisabled(providerName);
                    }
                    break;
                case 2:
                    String providerName2 = (String)in.readObject();
                    if(!drop){
                        LocationListenerLogger.onProviderEnabled(providerName2);
                        listener.onProviderEnabled(providerName2);
                    }
                    break;
                case 3:
                    String providerName3 = (String)in.readObject();
                    int status = in.readInt();
                    Bundle extras = readBundle();
                    if(!drop){
                        LocationListenerLogger.onStatusChanged(providerName3, status, extras);
                        listener.onStatusChanged(providerName3, status, extras);
                    }
                    break;
            }
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the recorded time in nanoseconds since the writer started, or -1 without reading
     * when the header was invalid.
     */
    public long readNextTimestamp() {
        if (!isValid)
            return -1;
        try {
            return in.readLong();
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }
}
