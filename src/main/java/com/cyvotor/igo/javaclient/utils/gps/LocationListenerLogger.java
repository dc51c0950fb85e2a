/*
 * Static debug tracing for LocationListener callbacks, shared by the live writer and by the
 * replaying reader so both produce the same log lines. Provider and status calls are formatted
 * into level-4 debug messages through Application.D4.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

/**
 * Helper class that logs LocationListener calls
 */
public class LocationListenerLogger {
    private static final String logname = "LocationListenerLogger";

    public static void onLocationChanged(Location location) {
    }

    public static void onProviderDisabled(String provider) {
        Application.D4(logname,  "LocationListener::onProviderDisabled(Provider = '" + provider + "'");
    }

    public static void onProviderEnabled(String provider) {
        Application.D4(logname,  "LocationListener::onProviderEnabled(Provider = '" + provider + "'");
    }

    public static void onStatusChanged(String provider, int status, Bundle extras) {
        Application.D4(logname,  "LocationListener::onStatusChanged: " +
                "Provider = " + provider +
                " Status = " + status +
                logBundle(extras));
    }

    /**
     * Formats a bundle as a suffix that starts with a space so it can be appended directly. Null
     * gives " Bundle is null", an empty bundle gives " Bundle = []", and keys a→1 and b→2 give "
     * Bundle = ['a' => 1,'b' => 2]". Key order follows the bundle's keySet iteration.
     */
    protected static String logBundle(Bundle extras) {
        String res;
        if (extras == null)
            res = " Bundle is null";
        else {
            StringBuilder sb = new StringBuilder(1000);
            sb.append(" Bundle = [");
            // Puts a comma before every entry except the first, so the output has no trailing
            // separator.
            boolean notFirst = false;
            for (String key : extras.keySet()) {
                if (notFirst)
                    sb.append(",");
                else
                    notFirst = true;
                sb.append("'" + key + "' => " + extras.getSerializable(key));
            }
            sb.append("]");
            res = sb.toString();
        }
        return res;
    }
}
