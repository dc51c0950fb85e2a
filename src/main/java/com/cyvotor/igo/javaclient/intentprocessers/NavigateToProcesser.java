/*
 * Handles the NAVIGATE_TO action when it carries the address MIME type. Coordinates in the
 * latitude and longitude extras take precedence. When they do not form a valid GCoor, the string
 * extras are assembled into a StructuredAddress and resolved by AddressResolver. The public
 * constants name the action, MIME type and extras a sender must use.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class NavigateToProcesser implements IIntentProcesser {
	
	public static String ACTION_NAVIGATE_TO = "com.cyvotor.igo.javaclient.NAVIGATE_TO";
	public static String EXTRA_LATITUDE = "com.cyvotor.igo.address.LATITUDE";
	public static String EXTRA_LONGITUDE = "com.cyvotor.igo.address.LONGITUDE";
	public static String EXTRA_COUNTRY = "com.cyvotor.igo.address.COUNTRY";	
	public static String EXTRA_STATE = "com.cyvotor.igo.address.STATE";		
	public static String EXTRA_CITY = "com.cyvotor.igo.address.CITY";	
	public static String EXTRA_STREET = "com.cyvotor.igo.address.STREET";	
	public static String EXTRA_ZIP = "com.cyvotor.igo.address.ZIP";	
	public static String MIMETYPE = "vnd.cyvotor.igo.item/address";
	

	@Override
	public boolean matchesIntent(Intent intent) {
	    // Both the action and the exact MIME type must match, so an intent with only one of them
	    // is ignored.
	    return ACTION_NAVIGATE_TO.equals(intent.getAction()) && MIMETYPE.equals(intent.getType());
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (!matchesIntent(intent)) return false;

		// A missing extra defaults to GCoor.INVALID, and isValid decides whether the coordinates
		// or the address are used.
		GCoor marker = new GCoor(intent.getDoubleExtra(EXTRA_LATITUDE,GCoor.INVALID),intent.getDoubleExtra(EXTRA_LONGITUDE,GCoor.INVALID));
		
		if (!marker.isValid()) {
		StructuredAddress addrIn = new StructuredAddress(intent.getStringExtra(EXTRA_COUNTRY),
						intent.getStringExtra(EXTRA_STATE),intent.getStringExtra(EXTRA_CITY),
						intent.getStringExtra(EXTRA_STREET),intent.getStringExtra(EXTRA_ZIP));
		
		AddressResolver ar = AddressResolver.getResolver();
		// Returns the resolver's own result here, while the coordinate branch always reports true.
		return ar.jumpToAddress(addrIn);

	} else {
		 AddressResolver adrResolv = AddressResolver.getResolver();
    	 adrResolv.jumpToPosition(marker);

		}
		return true;
		
	}

}
