package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Views of a contact or of its postal address in the old contacts format (content://contacts/people/...,
 * content://contacts/contact_methods/...): the contact's id goes to the engine's contact callback.
 */
public class OldFormatContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "OldFormatContactAddressProcesser";
	private static final String AUTHORITY = "contacts";
	private static final String PERSON_TYPE = "vnd.android.cursor.item/person";
	private static final String POSTAL_TYPE = "vnd.android.cursor.item/postal-address";
	private Context mContext;

	public OldFormatContactAddressProcesser(Context mContext) {
		this.mContext = mContext;
	}

	private String getMimeType(Intent intent) {
		if (intent.getType() != null)
			return intent.getType();
		return mContext.getContentResolver().getType(intent.getData());
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		Uri uriContact = intent.getData();
		// ignore everything if uri is not there
		if (uriContact == null)
			return false;

		String mimetype = getMimeType(intent);
		return Intent.ACTION_VIEW.equals(intent.getAction()) && "content".equals(intent.getScheme())
				&& AUTHORITY.equals(uriContact.getHost())
				&& (PERSON_TYPE.equals(mimetype) || POSTAL_TYPE.equals(mimetype));
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (!matchesIntent(intent))
			return false;

		long contactId = 0;
		// a person row is the contact itself; a contact method row names its person
		String column = PERSON_TYPE.equals(getMimeType(intent)) ? "_id" : "person";
		Cursor cursor = mContext.getContentResolver().query(intent.getData(), new String[] {column}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					contactId = cursor.getLong(0);
			} finally {
				cursor.close();
			}
		}
		Application.D3(logname, String.format("contact_id = '%d'", contactId));

		AndroidGo.getInstance().callUI("sc_contact_callback", null, true, (int)contactId);
		return true;
	}
}
