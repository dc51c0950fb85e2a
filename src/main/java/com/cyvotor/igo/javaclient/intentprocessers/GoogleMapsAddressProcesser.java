/*
 * Handles shared text containing a Google Maps link. processIntent cuts the text from its first
 * "http" and hands that URL to a GoogleMapsAddressThread, whose callbacks land here. A found
 * position becomes a map jump, while errors are only logged. processIntent returns false even when
 * a lookup starts, since the result arrives later on the worker thread.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.util.Log;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class GoogleMapsAddressProcesser implements GoogleMapsAddressThread.GoogleMapAddressListener, IIntentProcesser {

	@Override
	public void onError(String error) {
		Log.e("djeman",String.valueOf(error));

	}

	@Override
	public void onSuccess(double lat, double lng) {
        AddressResolver adrResolv = AddressResolver.getResolver();
        adrResolv.jumpToPosition(new GCoor(lat, lng));
		
	}
    /**
     * Checks if the intent is one which this class should handle.
     *
     * @return true if the shared text contains a Google Maps link
     */
	@Override
	public boolean matchesIntent(Intent intent) {
        return ((intent.getStringExtra(Intent.EXTRA_TEXT) != null) && (intent.getStringExtra(Intent.EXTRA_TEXT).contains("goo.gl/maps/") ||
        																intent.getStringExtra(Intent.EXTRA_TEXT).contains("maps.google")));
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (matchesIntent(intent)) {
			String link = intent.getStringExtra(Intent.EXTRA_TEXT);
			int beginshorturl = link.indexOf("http");
			
			if (beginshorturl != -1)
			{
				final String shorturl = link.substring(beginshorturl, link.length());
				Thread thread = new Thread(new GoogleMapsAddressThread(shorturl, GoogleMapsAddressProcesser.this));
				thread.start();
			}
		}
		return false;
	}

}
