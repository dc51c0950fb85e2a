/*
 * A lazily created singleton that turns positions and addresses into engine UI calls.
 * jumpToPosition sends at once. The address methods first run geocode, which asks the platform
 * geocoder directly or, from API 33, through a listener it waits for, and keeps only places with
 * coordinates. Nothing is sent when no place is found; jumpToAddress reports that to its caller,
 * jumpToAddressSelective does not.
 */
package com.cyvotor.igo.javaclient.address;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shows a position or an address that another app handed over on the engine's map. Addresses are turned into
 * positions with the platform geocoder (Application.getGeocoder()).
 *
 * Engine UI calls: "sc_jump_to_position" (GCoor), "sc_jump_to_address" (GCoor, address line) and
 * "sc_jump_to_address_selective" (searched text, count, then GCoor and address line per place found).
 */
public class AddressResolver {

	private static final String logname = "AddressResolver";
	/** At most this many places are offered by jumpToAddressSelective. */
	private static final int MAX_PLACES = 10;
	/**
	 * Thirty seconds; after that geocode stops waiting and uses whatever has arrived.
	 */
	private static final long GEOCODE_TIMEOUT_MS = 30000;

	private static AddressResolver theResolver = null;

	/**
	 * Synchronized so two threads asking at the same time still get the same instance.
	 */
	public static synchronized AddressResolver getResolver() {
		if (theResolver == null)
			theResolver = new AddressResolver();
		return theResolver;
	}

	private AddressResolver() {
	}

	public void jumpToPosition(GCoor position) {
		Application.D3(logname, "jumpToPosition: " + position);
		AndroidGo.getInstance().callUI("sc_jump_to_position", null, position);
	}

	/**
	 * Geocodes the address and shows the first place found. False when nothing is found.
	 */
	public boolean jumpToAddress(StructuredAddress address) {
		String text = address.toString();
		List<Address> found = geocode(text, 1);
		Application.D3(logname, String.format("jumpToAddress: '%s', %d found", text, found.size()));
		if (found.isEmpty())
			return false;

		Address place = found.get(0);
		// The label is the place's first address line, or the searched text when the geocoder gave
		// no line.
		AndroidGo.getInstance().callUI("sc_jump_to_address", null,
				new GCoor(place.getLatitude(), place.getLongitude()), new CString(describe(place, text)));
		return true;
	}

	/**
	 * Geocodes the free text (or, when that finds nothing, the structured address if there is one) and
	 * hands every place found to the engine so the user can choose.
	 */
	public void jumpToAddressSelective(StructuredAddress address, String text) {
		List<Address> found = geocode(text, MAX_PLACES);
		// The structured form is tried only when the free text found nothing, and results of the
		// two searches are never mixed.
		if (found.isEmpty() && address != null)
			found = geocode(address.toString(), MAX_PLACES);
		Application.D3(logname, String.format("jumpToAddressSelective: '%s', %d found", text, found.size()));
		if (found.isEmpty())
			return;

		// The text, then the count, then a coordinate and label pair per place: with 3 places the
		// array has 8 entries, and place 1 sits at 4 and 5.
		Object[] args = new Object[2 + 2 * found.size()];
		args[0] = new CString(text);
		args[1] = found.size();
		for (int i = 0; i < found.size(); i++) {
			Address place = found.get(i);
			args[2 + 2 * i] = new GCoor(place.getLatitude(), place.getLongitude());
			args[3 + 2 * i] = new CString(describe(place, text));
		}
		// The Object[] is passed as the varargs array itself, so the engine gets 8 separate
		// arguments, not one array.
		AndroidGo.getInstance().callUI("sc_jump_to_address_selective", null, args);
	}

	private static String describe(Address place, String text) {
		// getMaxAddressLineIndex is -1 when the Address has no lines.
		if (place.getMaxAddressLineIndex() >= 0 && place.getAddressLine(0) != null)
			return place.getAddressLine(0);
		return text;
	}

	/**
	 * The places the geocoder finds for the text, only those that have a position; empty on failure.
	 * From API 33 the geocoder answers through a listener; this waits for it.
	 */
	@SuppressWarnings("deprecation")
	private static List<Address> geocode(String text, int maxResults) {
		final List<Address> answer = new ArrayList<Address>();
		// Blank or null text skips the geocoder and yields an empty list.
		if (text == null || text.trim().length() == 0)
			return answer;

		Geocoder geocoder = Application.getGeocoder();
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				final CountDownLatch done = new CountDownLatch(1);
				geocoder.getFromLocationName(text, maxResults, new Geocoder.GeocodeListener() {
					@Override
					public void onGeocode(List<Address> addresses) {
						// The listener may run on another thread, even after the wait has timed
						// out, so answer is only touched under its lock.
						synchronized (answer) {
							answer.addAll(addresses);
						}
						done.countDown();
					}

					@Override
					public void onError(String errorMessage) {
						Application.D2(logname, "geocode: " + errorMessage);
						done.countDown();
					}
				});
				if (!done.await(GEOCODE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
					Application.D2(logname, "geocode: no answer for '" + text + "'");
			} else {
				List<Address> addresses = geocoder.getFromLocationName(text, maxResults);
				if (addresses != null)
					answer.addAll(addresses);
			}
		} catch (Exception e) {
			// A geocoder failure, an unavailable service or an interrupted wait is logged, and
			// whatever already arrived is still used.
			Application.D2(logname, "geocode: '" + text + "'", e);
		}

		List<Address> found = new ArrayList<Address>();
		// Copying under the lock gives a snapshot; places that a late listener adds afterwards are
		// not returned.
		synchronized (answer) {
			for (Address place: answer)
				if (place.hasLatitude() && place.hasLongitude())
					found.add(place);
		}
		return found;
	}
}
