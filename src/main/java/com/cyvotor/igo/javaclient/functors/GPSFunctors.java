/*
 * Exposes two GPS operations to the native platform as named functors. One reports whether GPS is
 * usable, based on the denial state kept by the location listener and the NMEA listener. The other
 * opens the system location settings screen using the context given at construction.
 * registerFunctors must run before the platform can call either one.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class GPSFunctors implements IFunctorCollection {
	final static String logname = "GPSFunctors";
	
    private LocationManager mLocationMngr = null;
    private final Context mContext;
    
    public GPSFunctors(Context _context) {
    	mContext = _context;
    }
    
    private LocationManager getLocationManager() {
    	if (mLocationMngr == null)
    		mLocationMngr = (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
    	return mLocationMngr;
    }
    
    public boolean isGpsProviderEnabled() {
    	boolean isGpsEnabled;
    	// Enabled unless both the location and the NMEA listener report GPS as denied
    	isGpsEnabled = !LocationListenerImpl.isGpsDenied() || !NmeaListenerImpl.isGpsDenied();
    	
		Application.D2(logname, String.format("isGpsProviderEnabled = %b", isGpsEnabled));
		// Example: if the location listener is denied but the NMEA listener is not, the result is
		// true. The result is false only when both are denied.
		return isGpsEnabled;
    }
    
    public void openLocationSettingsDialog() {
    	// The activity is started directly from mContext with no new-task flag added.
    	final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	mContext.startActivity(intent);
    }

	@Override
	public void registerFunctors() {
		AndroidGo platform = AndroidGo.getInstance();
		
		platform.registerFunctor("android.gps.is_gps_enabled", this, "isGpsProviderEnabled");
		platform.registerFunctor("android.gps.open_location_settings_dialog", this, "openLocationSettingsDialog");
	}
}
