/*
 * Recognises ACTION_VIEW content intents whose host is the configured authority and whose MIME
 * type is the person or postal one. It then queries the intent's URI for one column to get the
 * contact id and sends it to the engine through callUI. Subclasses change only the authority, the
 * two types and the column, through the protected constructor.
 */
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

	private final String logname;
	private final String mAuthority;
	private final String mPersonType;
	private final String mPostalType;
	private final String mPostalContactColumn;
	/**
	 * Used only for its content resolver, to ask for MIME types and to run the query.
	 */
	private Context mContext;

	public OldFormatContactAddressProcesser(Context mContext) {
		this(mContext, "OldFormatContactAddressProcesser", "contacts", "vnd.android.cursor.item/person",
				"vnd.android.cursor.item/postal-address", "person");
	}

	/**
	 * A provider of the same shape: a view of typePerson is the contact itself, a view of typePostal
	 * names its contact in postalContactColumn.
	 */
	protected OldFormatContactAddressProcesser(Context mContext, String logname, String authority,
			String typePerson, String typePostal, String postalContactColumn) {
		this.mContext = mContext;
		this.logname = logname;
		this.mAuthority = authority;
		this.mPersonType = typePerson;
		this.mPostalType = typePostal;
		this.mPostalContactColumn = postalContactColumn;
	}

	private String getMimeType(Intent intent) {
		// An explicit type on the intent wins; otherwise the provider is asked for the URI's type,
		// which costs a resolver call.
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
				&& mAuthority.equals(uriContact.getHost())
				&& (mPersonType.equals(mimetype) || mPostalType.equals(mimetype));
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (!matchesIntent(intent))
			return false;

		// Stays 0 when the cursor is null or has no row, and that 0 is still sent to the engine.
		long contactId = 0;
		// a person row is the contact itself; a contact method row names its person
		String column = mPersonType.equals(getMimeType(intent)) ? "_id" : mPostalContactColumn;
		// The projection holds only the chosen column, so getLong(0) reads it.
		Cursor cursor = mContext.getContentResolver().query(intent.getData(), new String[] {column}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					contactId = cursor.getLong(0);
			} finally {
				// Closed in finally so a failing getLong does not leave the cursor open.
				cursor.close();
			}
		}
		Application.D3(logname, String.format("contact_id = '%d'", contactId));

		AndroidGo.getInstance().callUI("sc_contact_callback", null, true, (int)contactId);
		// Returns true even when no id was found, which ends the caller's search.
		return true;
	}
}
