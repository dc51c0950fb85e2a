/*
 * Starts the activity with an intent, or delivers a later intent through onNewIntent, and checks
 * the engine call each intent processer makes. The cases are navigate-to intents, geo URIs, shared
 * map links and contact addresses. Geocoding answers come from the Robolectric shadow geocoder,
 * shared links are served by a local HttpServer, and contacts by TestContactsProvider. Each result
 * is awaited with expect, and the After method stops the engine and destroys the activity.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.expect;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.primo.PrimoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntentProcessersTest {
	/**
	 * Loads the shadow geocoder's answer with this single place, so the processer's geocoding
	 * yields these coordinates and this address line.
	 */
	private static void geocoderFinds(double lat, double lon, String line) {
		Address place = new Address(Locale.US);
		place.setLatitude(lat);
		place.setLongitude(lon);
		place.setAddressLine(0, line);
		shadowOf(Application.getGeocoder()).setFromLocation(Collections.singletonList(place));
	}

	private PrimoActivity activity;

	@After
	public void exit() {
		EngineCalls.exit(activity);
	}

	/**
	 * Delivers the intent the way the platform does to a running activity.
	 */
	private static void send(PrimoActivity activity, Intent intent) {
		new Instrumentation().callActivityOnNewIntent(activity, intent);
	}

	@Test
	public void navigateToJumpsToThePositionOrTheGeocodedAddress() throws Exception {
		Intent position = new Intent(NavigateToProcesser.ACTION_NAVIGATE_TO).setType(NavigateToProcesser.MIMETYPE)
				.putExtra(NavigateToProcesser.EXTRA_LATITUDE, 47.5).putExtra(NavigateToProcesser.EXTRA_LONGITUDE, 19.0);
		activity = Launch.start(position);
		expect("ui.sc_jump_to_position", new GCoor(47.5, 19.0));

		// Street, city and zip are geocoded, and the jump carries the found position together with
		// its address line.
		geocoderFinds(48.25, 16.375, "Ring 1, 1010 Wien");
		send(activity, new Intent(NavigateToProcesser.ACTION_NAVIGATE_TO).setType(NavigateToProcesser.MIMETYPE)
				.putExtra(NavigateToProcesser.EXTRA_STREET, "Ring 1").putExtra(NavigateToProcesser.EXTRA_CITY, "Wien")
				.putExtra(NavigateToProcesser.EXTRA_ZIP, "1010"));
		expect("ui.sc_jump_to_address", new GCoor(48.25, 16.375), new CString("Ring 1, 1010 Wien"));
	}

	@Test
	public void geoUrisJumpToThePositionOrOfferTheFoundPlaces() throws Exception {
		activity = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.4979,19.0402")));
		expect("ui.sc_jump_to_position", new GCoor(47.4979, 19.0402));
		// a position with a query after it still jumps to the position
		send(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,19.25?q=Budapest")));
		expect("ui.sc_jump_to_position", new GCoor(47.5, 19.25));

		// the geocoding web service cannot be reached here: its thread splits the address and geocodes it
		geocoderFinds(47.5, 19.0, "Fo utca 1, 1011 Budapest");
		// geo:0,0 with a query is handled as an address search. The 1 is the number of places
		// found, and each place is followed by its position and address line.
		send(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Fo utca 1 1011 Budapest")));
		expect("ui.sc_jump_to_address_selective", new CString("Fo utca 1 1011 Budapest"), 1,
				new GCoor(47.5, 19.0), new CString("Fo utca 1, 1011 Budapest"));

		geocoderFinds(47.25, 19.0, "Budapest");
		// A geo URI without coordinates. The query handed on is the path, /Budapest, exactly as
		// the builder wrote it.
		send(activity, new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("geo").path("Budapest").build()));
		expect("ui.sc_jump_to_address_selective", new CString("/Budapest"), 1, new GCoor(47.25, 19.0),
				new CString("Budapest"));
	}

	@Test
	public void sharedMapLinksAreLookedUpAndJumpedTo() throws Exception {
		// Port 0 takes a free port. A path containing none gets a page without a position, yandex
		// gets a JSON oll of longitude,latitude, and any other path gets a spotlight pair of
		// latitude,longitude.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] page = (path.contains("none") ? "no map here" : path.contains("yandex") ? "{\"oll\":\"37.625,55.75\"}"
					: "[\"spotlight\",[47.5,19.125]]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			activity = Launch.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "Look: " + base + "/maps.google/place"));
			expect("ui.sc_jump_to_position", new GCoor(47.5, 19.125));
			send(activity, new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "Red Square " + base + "/maps.yandex/?ll=1"));
			// Yandex puts longitude first, so 37.625,55.75 jumps to latitude 55.75 and longitude
			// 37.625.
			expect("ui.sc_jump_to_position", new GCoor(55.75, 37.625));
			// a page without a position is an error, not a jump
			for (String map : new String[] {"/maps.google/none", "/maps.yandex/none"}) {
				send(activity, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, base + map));
				assertTrue(map, logged("no position in " + base + map));
			}
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void viewingAContactAddressCallsTheContactCallback() throws Exception {
		TestContactsProvider.register();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri[] postal = new Uri[3];
		for (int i = 0; i < 3; i++) {
			// The empty ContentValues still adds a row, because the provider names sourceid as the
			// null column.
			Uri contact = cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues());
			ContentValues row = new ContentValues();
			row.put("mimetype", "vnd.android.cursor.item/name");
			cr.insert(Uri.withAppendedPath(contact, "data"), row);
			row.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
			postal[i] = cr.insert(Uri.withAppendedPath(contact, "data"), row);
		}
		// contacts 1..3, their address rows 2, 4, 6
		activity = Launch.start(new Intent(Intent.ACTION_VIEW, postal[0]));
		expect("ui.sc_contact_callback", true, 1);
		// The old contact_methods form: the provider's view gives data row 4 its contact 2 as
		// person.
		send(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/contact_methods/4")));
		expect("ui.sc_contact_callback", true, 2);
		// The HTC authority is served by the same provider, so data row 6 belongs to contact 3.
		send(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.htc.android.contacts/data/6")));
		expect("ui.sc_contact_callback", true, 3);
	}
}
