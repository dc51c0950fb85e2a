/*
 * Handles geo: URIs by turning them into a map jump through the AddressResolver singleton.
 * processIntent filters by scheme, then processGeoIntent tries, in order, a "0,0?q=" address
 * query, a literal "lat,lng" pair, and finally the URI path as coordinates or a place name.
 * Address queries are geocoded on a separate thread by GeoIntentThread, which calls back into this
 * object. onSuccess jumps to the coordinates, and onError falls back to splitting the address text
 * into street, zip, city and country itself. Both callbacks run on that worker thread, not on the
 * caller's.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoIntentProcesser implements GeoIntentThread.GeoIntentListener, IIntentProcesser {
	private static final String logname = "GeoIntentProcesser";

	@Override
	public void onError(String error, String address) {
		Application.D4(logname, "Error:" + error);
		// Splits on single spaces and infers the layout from which trailing token is numeric.
		// Example: "Main St 5 12345 Berlin" has a non-numeric last token and a numeric second-last
		// one, so zip is 12345, city is Berlin, and the remaining three tokens become the street
		// "Main St 5". split always returns at least one element, so the final branch can take the
		// last token even for a one-word address.
		String[] values = address.trim().split(" ");

		String zip = "";
		String country = "";
		String city = "";
		String street = "";

		if (values.length >= 2 && isNumeric(values[values.length - 1])) { // zip is last
			city = values[values.length - 2];
			zip = values[values.length - 1];
			values = removelastValue(values, 2);
		} else if (values.length >= 2 && isNumeric(values[values.length - 2])) {
			zip = values[values.length - 2]; // zip is not last
			city = values[values.length - 1];
			values = removelastValue(values, 2);
		} else if (values.length >= 3 && isNumeric(values[values.length - 3])) { // zip is third last
			zip = values[values.length - 3];
			city = values[values.length - 2];
			country = values[values.length - 1];
			values = removelastValue(values, 3);
		} else {
			city = values[values.length - 1];
			values = removelastValue(values, 1);
		}
		// Now that all other values are removed from the array, join the remaining values into the street
		street = TextUtils.join(" ", values);
		
		// State is always passed empty because the split never detects one.
		StructuredAddress structuredAddress = new StructuredAddress(country, "",city,street,zip);
		AddressResolver ar = AddressResolver.getResolver();
		ar.jumpToAddressSelective(structuredAddress, address);
	}

	/**
	 * Returns a copy without the last nbrToRemove entries. Callers check the length first because
	 * a count above the array length makes the new size negative and throws.
	 */
	public String[] removelastValue(String[] stringin, int nbrToRemove) {
		String[] stringout = new String[stringin.length - nbrToRemove];
		System.arraycopy(stringin, 0, stringout, 0, stringin.length - nbrToRemove);
		return stringout;
	}
	/**
	 * Hyphens are removed before parsing, so "12-345" counts as numeric. Anything Integer.parseInt
	 * rejects, including values beyond int range or a null token, yields false.
	 */
	private boolean isNumeric(String s)
	{
	   boolean rc=false;
	   try
	      {
		  Integer.parseInt(s.replace("-", ""));
		  rc=true;
	      }
	   catch (Exception e) {}
	   
	   return(rc);
	}
			

	@Override
	public void onSuccess(double lat, double lng) {
		AddressResolver adrResolv = AddressResolver.getResolver();
		adrResolv.jumpToPosition(new GCoor(lat, lng));
		
	}

    /**
     * Checks if the intent is one which this class should handle.
     *
     * @return true if this is a geo intent that we should handle
     */
    @Override
    public boolean matchesIntent(Intent intent) {
        return ((intent.getScheme() != null) && "geo".equals(intent.getScheme()));
    }
    
	@Override
	public boolean processIntent(Intent intent) {
		if (! matchesIntent(intent))
			return false;
		if (intent.getData() == null)
			return false;
		// A bare "0,0" is reported as handled (true) without any jump.
		if ("0,0".equals(intent.getData().getSchemeSpecificPart()))
			return true;
		else
			 return processGeoIntent(intent.getData());
	}
	
	/**
	 * Handles geo intents by jumping to the location specified
	 *
	 * @return true if this was a geo intent that got handled
	 */
	private boolean processGeoIntent(Uri paramUri) {
		boolean success = true;
		String uri = null;
		try {
			uri = paramUri.getSchemeSpecificPart();
		} catch (Exception e) {
			Application.D2(
			logname,
			"getting parameter q", e);
			e.printStackTrace();
		}
		if (uri != null) {
			// Line breaks are flattened to spaces because '.' in the patterns below does not match
			// line terminators by default, so a multi-line query would otherwise fail to match.
			uri = uri.replace('\r',' ').replace('\n',' ');
			Application.D4(logname,"geo:" + uri);
                         Pattern p1 = Pattern.compile("0,0\\?q=(.*)"); // address query, resolved in the background
                         Matcher m1 = p1.matcher(uri);
                         if (m1.matches()) {
			     uri=m1.group(1);
	
			  getPosFromAddress(uri);
                          return success;
                         }
			
			 // Example: "48.1,11.5?z=12" gives groups "48.1" and "11.5". An invalid coordinate
			 // falls through to the path handling below instead of returning false.
			 p1 = Pattern.compile("([0-9.\\-+]+),([0-9.\\-+]+)(\\?.*)?"); // zoom, query or label may follow
                         m1 = p1.matcher(uri);
                         if (m1.matches()) {   
                        	 GCoor loc = GCoor.createFromString(m1.group(1), m1.group(2));
                        	 if (loc.isValid())
                        	 {
                        		 AddressResolver adrResolv = AddressResolver.getResolver();
                        		 adrResolv.jumpToPosition(loc);
                        		 return loc.isValid();
                        	 }
                         }
			
			
		}
    // Fallback for URIs not matched above. The path is first tried as coordinates, and any
    // non-null path that does not parse is treated as a location name with no structured address.
    try {
        String path = paramUri.getPath();
       
        GCoor loc = null;
        if (path != null) 
        	loc = GPSUtils.parseGCoorFromString(path);
        if(loc != null)
        {	
        	 AddressResolver adrResolv = AddressResolver.getResolver();
        	 adrResolv.jumpToPosition(loc);
        	 return success;
        }

        if (path!=null) // name of location
        {
        	Application.D4(logname,"GEO:" +path);
            AddressResolver adrResolv = AddressResolver.getResolver();
            adrResolv.jumpToAddressSelective(null,path);
            return success;
        }
    }
    catch (Exception e) {
        Application.D2(logname, "processGeoIntent: encountered an exception", e);
        return false;
    }
				// Reached when the path is null and neither pattern matched.
				Application.D2(logname, "processGeoIntent: not recognised: " + paramUri);
        success = false;
        return success;
		
	}
	
	
	private void getPosFromAddress(String address)
	{
	    // Each query gets its own thread, and the result returns through onSuccess or onError on
	    // that thread.
	    Thread thread = new Thread(new GeoIntentThread(address,this));
	    thread.start();
	}

	

}
