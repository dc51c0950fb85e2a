/*
 * Handles VIEW intents on contacts-provider content URIs for a postal-address or name row.
 * matchesIntent and processIntent each determine the MIME type the same way, from the intent or
 * else from the ContentResolver. processIntent then looks up the contact id and passes it to the
 * UI through AndroidGo's "sc_contact_callback". The Context given to the constructor supplies the
 * ContentResolver for both steps.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class ViewContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "ViewContactAddressProcesser";
	private Context mContext;

	public ViewContactAddressProcesser(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		boolean rc = false;
		String mimetype;
		
		Uri uriContact = intent.getData();
		// ignore everything if uri is not there
		if (uriContact != null) {
			
			// When the intent carries no type, the provider is asked for the type of the URI.
			if (intent.getType() != null)
				mimetype = intent.getType();
			else
				mimetype = mContext.getContentResolver().getType(uriContact);
			
			if ("android.intent.action.VIEW".equals(intent.getAction()) && "content".equals(intent.getScheme())
					&& "com.android.contacts".equals(uriContact.getHost()) 
					&& mimetype != null 
					&& ("vnd.android.cursor.item/postal-address_v2".equals(mimetype) || "vnd.android.cursor.item/name".equals(mimetype)))
				rc = true;
		}
		
		return rc;
	}

	@Override
	public boolean processIntent(Intent intent) {
		if (matchesIntent(intent)) {
			ContentResolver contentResolver = mContext.getContentResolver();

			long contactId = 0;
			String mimetype;

			if (intent.getType() != null)
				mimetype = intent.getType();
			else
				mimetype = mContext.getContentResolver().getType(intent.getData());
			
			Cursor cursor;
			// A name row is queried for "_id" and an address row for "contact_id". In either case,
			// column 0 of the first row is read.
			if ("vnd.android.cursor.item/name".equals(mimetype))
				cursor = contentResolver.query(intent.getData(),new String[] {"_id"},null,null,null);
			else
				cursor = contentResolver.query(intent.getData(),new String[] {"contact_id"},null,null,null);
			try {
				// With no row, contactId stays 0, and that value is still sent to the UI.
				if (cursor.moveToFirst())
					contactId = cursor.getLong(0);
			} finally {
				cursor.close();
			}
			Application.D3(logname, String.format("contact_id = '%d'", contactId));
			
			// Once the intent has matched, this always returns true, whether or not a contact row
			// was found.
			AndroidGo.getInstance().callUI("sc_contact_callback",null,true,(int)contactId);
			return true;

		}

		return false;		
	}
}
