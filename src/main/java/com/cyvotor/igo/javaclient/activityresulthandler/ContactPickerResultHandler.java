/*
 * Turns the picker's result Intent into a contact id by querying the returned URI for its _id
 * column. It then always makes exactly one engine UI call, whether or not a contact was picked.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Result of the contact picker that MailSmsContacts.uiShowContacts opens: the picked contact's id goes to the
 * engine's contact callback; a cancelled pick tells it that no contact was chosen.
 */
public class ContactPickerResultHandler implements IActivityResultHandler {

	private static final String logname = "ContactPickerResultHandler";
	public static final int REQUEST_PICK_CONTACT = 1248;

	private final Activity mActivity;

	public ContactPickerResultHandler(Activity activity) {
		mActivity = activity;
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_PICK_CONTACT;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		// Stays 0, with picked false, when the pick is cancelled, the result has no URI or the
		// query finds no row.
		long contactId = 0;
		boolean picked = false;

		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Cursor cursor = mActivity.getContentResolver().query(data.getData(), new String[] {"_id"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						contactId = cursor.getLong(0);
						picked = true;
					}
				} finally {
					// Closed in finally so the cursor is released even when reading the id throws.
					cursor.close();
				}
			}
		}
		Application.D3(logname, String.format("picked = %b, contact_id = '%d'", picked, contactId));

		// The engine gets the boolean first and the id, as an int, second.
		AndroidGo.getInstance().callUI("sc_contact_callback", null, picked, (int)contactId);
	}
}
