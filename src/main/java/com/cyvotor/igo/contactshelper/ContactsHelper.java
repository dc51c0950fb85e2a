/*
 * Gives the contacts provider's content URI, MIME types and column names as plain constants. Raw
 * contacts sit under the provider's authority, and each raw contact's rows sit in its data
 * sub-directory. Every data row says what it holds through its mimetype, which decides what the
 * generic data1 and data2 columns mean.
 */
package com.cyvotor.igo.contactshelper;

import android.net.Uri;

/**
 * The names of the contacts provider (ContactsContract) that MailSmsContacts writes through, spelled out as
 * the provider defines them, so the code that uses them does not depend on the ContactsContract class.
 */
public final class ContactsHelper {

	private static final Uri AUTHORITY_URI = Uri.parse("content://com.android.contacts");

	public interface RawContactsColumns {
		String AGGREGATION_MODE = "aggregation_mode";
		String SOURCE_ID = "sourceid";
	}

	public interface DataColumns {
		String MIMETYPE = "mimetype";
	}

	public static final class RawContacts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "raw_contacts");

		public static final class Data {
			/**
			 * Appended to one raw contact's URI, it names the directory holding that contact's
			 * data rows.
			 */
			public static final String CONTENT_DIRECTORY = "data";
		}
	}

	public static final class CommonDataKinds {
		public static final class StructuredName {
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/name";
			/**
			 * StructuredName, Phone and Note all reuse data1, and the first two also reuse data2,
			 * so a row's MIMETYPE alone decides which meaning applies.
			 */
			public static final String DISPLAY_NAME = "data1";
			public static final String GIVEN_NAME = "data2";
		}

		public static final class Phone {
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";
			public static final String NUMBER = "data1";
			public static final String TYPE = "data2";
		}

		public static final class Note {
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/note";
			public static final String NOTE = "data1";
		}
	}
}
