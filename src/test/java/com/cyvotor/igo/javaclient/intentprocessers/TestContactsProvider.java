/*
 * Routes every URI to the table or view named by its first path segment, so all three registered
 * authorities share one in-memory database. register creates the provider through Robolectric
 * under the platform's authority and then adds the same instance under the other two.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * A contacts provider for the tests, in an SQLite database: raw_contacts, data (contact_id = raw contact id),
 * the views contacts and contact_methods (old format: person); served under the platform's, the old and
 * HTC's authority. Paths: table, table/id, raw_contacts/id/data.
 */
public class TestContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static TestContactsProvider register() {
		// setupContentProvider runs onCreate, so the database exists before the extra
		// registrations.
		TestContactsProvider p = Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		ShadowContentResolver.registerProviderInternal("contacts", p);
		ShadowContentResolver.registerProviderInternal("com.htc.android.contacts", p);
		return p;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives as long as the provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, aggregation_mode, sourceid)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id, mimetype, data1, data2, data3, data4,"
				+ " data5, data6, data7, data8, data9, data10)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id FROM raw_contacts");
		// Lists every data row, not only postal ones, with its contact id as person.
		db.execSQL("CREATE VIEW contact_methods AS SELECT _id, contact_id AS person FROM data");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> seg = uri.getPathSegments();
		// A second segment is taken as an _id and replaces any selection the caller gave. For
		// example, contacts/2 queries contacts with _id=2.
		if (seg.size() > 1) {
			selection = "_id=?";
			args = new String[] {seg.get(1)};
		}
		return db.query(seg.get(0), projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		if (uri.getPathSegments().get(0).equals("contact_methods"))
			return "vnd.android.cursor.item/postal-address";
		return DatabaseUtils.stringForQuery(db, "SELECT mimetype FROM data WHERE _id=?",
				new String[] {uri.getLastPathSegment()});
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		// For raw_contacts/id/data the row goes into data under that contact id. The returned URI
		// uses the platform's data path whatever authority was called.
		if (seg.size() == 3) {
			values.put("contact_id", seg.get(1));
			return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"),
					db.insert("data", null, values));
		}
		// sourceid serves as the null column, so an empty insert still adds a row, and the new row
		// id is appended to the URI.
		return ContentUris.withAppendedId(uri, db.insert(seg.get(0), "sourceid", values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates by the id at the end of the path and ignores the given selection.
		return db.update(uri.getPathSegments().get(0), values, "_id=?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// The last segment is taken as a raw contact id. Its data rows are deleted first, and the
		// count returned is of raw contacts removed.
		String[] id = {uri.getLastPathSegment()};
		db.delete("data", "contact_id=?", id);
		return db.delete("raw_contacts", "_id=?", id);
	}
}
