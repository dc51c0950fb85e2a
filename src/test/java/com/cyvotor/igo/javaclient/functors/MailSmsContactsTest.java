/*
 * Drives the mail, SMS, call and contacts functors the way the engine's thread does. remoteCall
 * runs each functor on a thread of its own, and answer waits for its bytes. Contacts live in
 * TestContactsProvider. Edit and pick screens are completed with receiveResult, and the callbacks
 * that follow are awaited in the engine log with expect. The After method stops the engine and
 * destroys the activity each test started.
 */
package com.cyvotor.igo.javaclient.functors;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.expect;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.remoteCall;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.intentprocessers.EngineCalls;
import com.cyvotor.igo.javaclient.intentprocessers.TestContactsProvider;
import com.cyvotor.igo.javaclient.utils.GPSUtils;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MailSmsContactsTest {
	/**
	 * Set by each test and shut down by the After method.
	 */
	private PrimoActivity activity;

	@After
	public void exit() {
		EngineCalls.exit(activity);
	}

	/**
	 * Polls through Launch.runUntil before get, so get never blocks. The assert fails if the
	 * functor has not returned within 10 s.
	 */
	private static byte[] answer(FutureTask<byte[]> call) throws Exception {
		assertTrue(Launch.runUntil(call::isDone, 10000));
		return call.get();
	}

	/** The records of a getAll* answer: layout letters i (int) and s (text) per field. */
	private static String records(byte[] answer, String layout) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
		StringBuilder sb = new StringBuilder();
		for (int n = in.readInt(); n > 0; n--) {
			for (char field : layout.toCharArray()) {
				if (field == 'i') {
					sb.append(in.readInt());
				} else {
					byte[] text = new byte[in.readInt()];
					in.readFully(text);
					sb.append(new String(text, "UTF-8"));
				}
				sb.append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Inserts a contact with the given family name and street, the empty strings filling the
	 * remaining arguments, and returns the screen the functor started for a result.
	 */
	private IntentForResult insert(String family, String street) throws Exception {
		answer(remoteCall("android.contact.insert", family, "Anna", street, "Budapest", "1011", "", "HU",
				"", "", "", "", "", "", "", "", "", ""));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void contactsAreInsertedEditedReadAndPicked() throws Exception {
		TestContactsProvider.register();
		// With this setting at 0, insert is checked to open an ACTION_EDIT screen.
		sysTxt("[android]\nenableInsertContactWithNewApi=0\n");
		activity = Launch.start(null);

		IntentForResult edit = insert("Kiss", "Fo utca 1");
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		assertEquals(1249, edit.requestCode);
		// The first contact is cancelled, so only the second one, Nagy with id 2, is listed below.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(insert("Nagy", "Ring 2").intent, Activity.RESULT_OK, null);
		assertEquals("2|Nagy|Anna||\n", records(answer(remoteCall("android.contact.getAllNames")), "isss"));
		// Layout iissss reads id 2, then 1, then country, city, zip and street.
		assertEquals("2|1|HU|Budapest|1011|Ring 2|\n",
				records(answer(remoteCall("android.contact.getAllAddr")), "iissss"));

		answer(remoteCall("android.contact.showAll"));
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Picking contact 2 sends true with its id to the engine. Cancelling a second pick sends
		// false and 0.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
		expect("ui.sc_contact_callback", true, 2);
		answer(remoteCall("android.contact.showAll"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		expect("ui.sc_contact_callback", false, 0);
	}

	@Test
	public void mailSmsAndCallStartTheirScreensOrWarnWithoutAPosition() throws Exception {
		activity = Launch.start(null);
		GCoor where = new GCoor(47.5, 19.0);
		// The expected body is a map link with the position, the address, the encoded position and
		// the phone, each preceded by a space.
		String text = " http://maps.google.com/maps?q=47.5,19.0 Cafe, Main St 5 " + GPSUtils.encodeGPSCoord(where)
				+ " +3612345";

		answer(remoteCall("android.sendMail", "Meet", "Cafe", "Cafe, Main St 5", where, "+3612345", ""));
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Meet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
		answer(remoteCall("android.sendSms", "Cafe", "Cafe, Main St 5", where, "+3612345", ""));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(text, sms.getStringExtra("sms_body"));
		answer(remoteCall("android.call", "+3612345"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+3612345", dial.getDataString());

		// A GCoor built without arguments gives no position. The functor then shows a warning
		// dialog, returns only after the dialog is confirmed, and starts no screen.
		FutureTask<byte[]> unknown = remoteCall("android.sendMail", "Meet", "", "", new GCoor(), "", "");
		assertTrue(Launch.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Current position is unknown"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(unknown);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
