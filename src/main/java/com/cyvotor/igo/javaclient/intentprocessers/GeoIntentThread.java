/*
 * Geocodes a free-text address on a worker thread by querying the Google geocoding JSON service
 * and streaming the reply through JsonReader. run builds the request, and getGCoorFromJson fills
 * the lat and lng fields from the first result's geometry.location. run then reports to the
 * GeoIntentListener exactly once: onSuccess with the coordinates, or onError with a message and
 * the original address. Both fields start at GCoor.INVALID, so an answer without a location can be
 * detected.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.net.Uri;
import android.util.JsonReader;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GeoIntentThread implements Runnable {

	/**
	 * Get position for an address via the Google geocoding service.
	 */
	private String address;
	private final GeoIntentListener listener;
	private double lat = GCoor.INVALID;
	private double lng = GCoor.INVALID;

	public GeoIntentThread(String address,final GeoIntentListener listener)
	{
		this.address=address;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
         try {
            // Uri.encode percent-escapes spaces and reserved characters so the address stays
            // inside the query parameter.
            URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address="
    + Uri.encode(address));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            JsonReader jreader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            jreader.setLenient(true);

            try {
              getGCoorFromJson(jreader);
            } finally {

                // Closing in finally also discards any tokens left unread after the early returns
                // in getGCoorFromJson.
                jreader.close();
            }
            if (lat == GCoor.INVALID || lng == GCoor.INVALID) { // still the placeholder: no result had a location
                listener.onError("no location found", address);
                return;
            }
         } catch (Exception e) {

             // Network errors, malformed JSON and every other failure end in onError, and
             // e.getMessage() may be null.
             listener.onError(e.getMessage(),address);
             return;
         }
        listener.onSuccess(lat, lng);

		
		
	}
	
    /**
     * Walks only the first element of "results", skipping every other key with skipValue, and
     * returns as soon as geometry.location is read, leaving the rest of the stream unread. An
     * empty results array, a missing location, or a location without "lat" or "lng" leaves that
     * field at INVALID, which run reports as an error.
     */
    private void getGCoorFromJson( JsonReader jreader) throws IOException {
    	  	  
    	  jreader.beginObject(); // consume first "{"
    	    while (jreader.hasNext()) {
    	      String name = jreader.nextName();
    	      if (name.equals("results")) {
    	    	  jreader.beginArray();
    	    	  if (jreader.hasNext()) {
    	    		  jreader.beginObject(); 
    	    		  while (jreader.hasNext()) {
    	  		      name = jreader.nextName();
    	  		      if (name.equals("geometry")) {
    	  		    	jreader.beginObject();
    	  		    	while (jreader.hasNext()) {
    	  		      		name = jreader.nextName();
    	  		      		if (name.equals("location")) {
    	  		      			jreader.beginObject();
    	  		      			while (jreader.hasNext()) {
    	  		      				name = jreader.nextName();
    	  		      				if (name.equals("lat")) {
    	  		      					lat = jreader.nextDouble();
    	  		      				}
    	  		      				else if (name.equals("lng")) {
    	  		      					lng = jreader.nextDouble();
    	  		      				}
    	  			      			else {
    	  			      					jreader.skipValue();
    	  			      				}
    	  		      			}
    	  		      			jreader.endObject();
    	  		      			return ;
    	  		      		}
    	  		      		else {
    	  		    	    	  jreader.skipValue(); 
    	  		    	      }
    	  		      		
    	    	  		 }
   	  		            jreader.endObject();
   	  		            return ;
    	  		      }
    	  		      else {
  		    	    	  jreader.skipValue(); 
  		    	      }
    	    	  }
    		      jreader.endObject();
    		      return ;
    	    	  }
    	    	  else			 
    	    		  jreader.endArray();

    	    	  
    	        return;
            } 
    	      else {
    	        jreader.skipValue(); // not needed
    	      }
    	    }
    	  jreader.endObject();// consume the last "}"
    	}
	
	
		/**
		 * Both callbacks are invoked from the worker thread running GeoIntentThread.
		 */
		public interface GeoIntentListener {
			void onSuccess(double lat,double lng);
			void onError(String error,String address);
		}





}
