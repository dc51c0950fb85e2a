/*
 * Reuses the old-format lookup with HTC's own authority and MIME types. For an address row the
 * contact's id is read from its contact_id column, and for a name row from _id.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;

/**
 * Views of a contact's name or postal address served by HTC's own contacts provider (authority
 * "com.htc.android.contacts", rows shaped like ContactsContract's data rows): the contact's id goes to the
 * engine's contact callback.
 */
public class HTCContactAddressProcesser extends OldFormatContactAddressProcesser {

	public HTCContactAddressProcesser(Context mContext) {
		super(mContext, "HTCContactAddressProcesser", "com.htc.android.contacts", "vnd.android.cursor.item/name",
				"vnd.android.cursor.item/postal-address_v2", "contact_id");
	}
}
