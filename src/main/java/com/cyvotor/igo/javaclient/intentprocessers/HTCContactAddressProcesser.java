package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Views of a contact's name or postal address served by HTC's own contacts provider (authority
 * "com.htc.android.contacts", rows shaped like ContactsContract's data rows): the contact's id goes to the
 * engine's contact callback.
 */
public class HTCContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "HTCContactAddressProcesser";
	private static final String AUTHORITY = "com.htc.android.contacts";
	private static final String NAME_TYPE = "vnd.android.cursor.item/name";
	private static final String POSTAL_TYPE = "vnd.android.cursor.item/postal-address_v2";
	private Context mContext;

	public HTCContactAddressProcesser(Context mContext) {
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
				&& (NAME_TYPE.equals(mimetype) || POSTAL_TYPE.equals(mimetype));
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (!matchesIntent(intent))
			return false;

		long contactId = 0;
		// a name row is the contact itself; an address row names its contact
		String column = NAME_TYPE.equals(getMimeType(intent)) ? "_id" : "contact_id";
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
