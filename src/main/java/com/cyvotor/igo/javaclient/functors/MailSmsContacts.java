/*
 * Exposes contact lookup, contact insertion, mail, SMS, dialing and contact viewing to the
 * AndroidGo bridge as named functors, each bound to a method of this class by registerFunctors.
 * The read functors query the contacts provider's Data table and serialize every matching row into
 * a byte buffer through AndroidGoOutputStream, with a leading record count. The insert functors
 * either hand rows to the contacts app through an intent, or write a raw contact and its data rows
 * directly and then open the system editor on it. The constructor reads the sysconfig flag
 * old_insert_contact_method, which picks between the ContactsContract path and the legacy Contacts
 * API in uiInsertContact. The Uri of the last contact sent to the editor is kept so that
 * deleteRecentlyInserted can remove it, and resetRecentlyInserted clears it.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.Result;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements IFunctorCollection so that AndroidGo can ask it to register its methods under functor
 * names.
 */
public class MailSmsContacts implements IFunctorCollection {

	/**
	 * Tag passed to every Application.D3/D4 debug log call here.
	 */
	private final static String logname = "MailSmsContacts";

	/**
	 * Appends one StructuredPostal row to values only when at least one of the five fields is
	 * non-empty, so an all-empty address adds nothing and the list may hold only the name row. A
	 * null field throws NullPointerException at its length() call. Nothing is written to the
	 * provider here; the list is later sent as an intent extra.
	 */
	public void addContactAddressOverAPI10 (ArrayList<ContentValues> values, int iType
			, String street, String city, String postcode, String region, String country) {

		if ( (street.length() > 0) || (city.length() > 0)
				|| (postcode.length() > 0) || (region.length() > 0) || (country.length() > 0) ) {

			ContentValues cv = new ContentValues();
			cv.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE) ;
			cv.put(StructuredPostal.TYPE, iType) ;
			cv.put(StructuredPostal.STREET, street);
			cv.put(StructuredPostal.CITY, city);
			cv.put(StructuredPostal.REGION, region);
			cv.put(StructuredPostal.POSTCODE, postcode);
			cv.put(StructuredPostal.COUNTRY, country);

			values.add(cv);
		}
	}

	/**
	 * Same emptiness test as addContactAddressOverAPI10, but the row is inserted at once through
	 * the activity's content resolver into baseUri, which callers pass as a raw contact's data
	 * directory.
	 */
	public void addContactAddressUntilAPI10 (Uri baseUri, int iType
			, String street, String city, String postcode, String region, String country) {

		if ( (street.length() > 0) || (city.length() > 0)
				|| (postcode.length() > 0) || (region.length() > 0) || (country.length() > 0) ) {

			ContentValues  addressValues = new ContentValues();
			addressValues.put(android.provider.ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE) ;
			addressValues.put(StructuredPostal.TYPE, iType) ;
			addressValues.put(StructuredPostal.STREET, street);
			addressValues.put(StructuredPostal.CITY, city);
			addressValues.put(StructuredPostal.REGION, region);
			addressValues.put(StructuredPostal.POSTCODE, postcode);
			addressValues.put(StructuredPostal.COUNTRY, country);

			mActivity.getContentResolver().insert(baseUri, addressValues) ;
		}
	}

	/**
	 * Deletes the contact last sent to the editor and clears the field, so a second call does
	 * nothing until another edit is started.
	 */
	public void deleteRecentlyInserted() {
		if (mRecentlyInsertedContact != null) {
			mActivity.getContentResolver().delete(mRecentlyInsertedContact, null, null);
			resetRecentlyInserted();
		}
	}

	/**
	 * Set only by startEditContactIntentForResult; null means there is nothing to delete.
	 */
	private Uri mRecentlyInsertedContact = null;
	private Activity mActivity;
	/**
	 * Starts as true, so uiInsertContact takes the legacy Contacts API branch unless the sysconfig
	 * read stores false here.
	 */
	private Result<Boolean> oldInsertContactMethod;

	public MailSmsContacts(Activity activity) {
		mActivity = activity;

		oldInsertContactMethod = new Result<Boolean>(true);
		// The getBool request is placed between startBatch and endBatch, and it writes its answer
		// into oldInsertContactMethod; the callback given to startBatch only logs that value.
		AndroidGo ag = AndroidGo.getInstance();
		ag.startBatch(new AndroidGo.IActionSucceeded() {
			@Override
			public void actionSucceeded(String method, boolean success) {
				Application.D3(logname, String.format("old_insert_contact_method = %b", oldInsertContactMethod.value));
			}
		});
		ag.getSysConfig().getBool("android", "old_insert_contact_method", oldInsertContactMethod);
		ag.endBatch();
	}

	@Override
	public void registerFunctors() {
		AndroidGo ag = AndroidGo.getInstance();
		// These three data functors are always registered, while the UI functors below depend on
		// register_functors, which defaults to true when the key is absent.
		ag.registerFunctor("android.contact.getAllNames", this, "getContactAllNames");
		ag.registerFunctor("android.contact.getAllAddr", this, "getContactAllAddr");
		ag.registerFunctor("android.contact.insert", this, "insertContact");
		if (Config.getBool("android", "register_functors", true)) {
			ag.registerFunctor("android.sendMail", this, "uiSendMail");
			ag.registerFunctor("android.sendSms", this, "uiSendSms");
			ag.registerFunctor("android.insertContact", this, "uiInsertContact");
			ag.registerFunctor("android.call", this, "uiCall");
			ag.registerFunctor("android.contact.show", this, "uiShowContact");
			ag.registerFunctor("android.contact.showAll", this, "uiShowContacts");
		}
	}

	/**
	 * Returns "" both when the cursor has no such column (index -1) and when the stored value is
	 * null, so callers can always write a non-null string.
	 */
	private String GetContactColumn(android.database.Cursor cur, String sColumnName) {
		String sVal = "";
		int iCol = cur.getColumnIndex(sColumnName);

		if (iCol>=0) sVal = cur.getString(iCol);

		if (sVal == null) sVal = "";
		
		return sVal;
	}

	// Output format: record count, then per name: contact id, family name, given name, display name
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllNames() throws IOException
	{
		// Selects every StructuredName row across all contacts; the selection is a literal
		// mimetype comparison with no arguments and the provider's default order.
		Uri datauri = ContactsContract.Data.CONTENT_URI;
		android.database.Cursor curPostal = mActivity.getContentResolver().query (datauri,
			new String[] {
				ContactsContract.Data.CONTACT_ID,
				"data3", // family name
				"data2",
				"data1"
			},
			// contact names query
		    ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null
			);
		// A null cursor leaves the count at 0, so the loop is skipped and the output holds only
		// the count.
		int cntAddr = 0;
		if (curPostal != null) cntAddr=curPostal.getCount();

		// Initial capacity only: 1000 for no rows, otherwise 200 plus 16 bytes per row, for
		// example 50 names give 200 + 50*16 = 1000.
		long buf_size = 1000;
		if (cntAddr > 0) {
			buf_size = 200+cntAddr*16;
		}
		ByteArrayOutputStreamDirect bos = new ByteArrayOutputStreamDirect((int)buf_size);
		
		AndroidGoOutputStream go = new AndroidGoOutputStream(bos);

		// Each record is written in the order contact id, family name, given name, display name,
		// and the reader must consume them in that same order.
		go.writeInt(cntAddr); // record cnt
		for (int i = 0;i<cntAddr;i++) {
			curPostal.moveToPosition(i);
			// Column 0 is CONTACT_ID from the projection, written as an int.
			go.writeInt(curPostal.getInt(0));
			// Read by column name through GetContactColumn so that a null name becomes an empty
			// string.
			go.writeUtf8(GetContactColumn(curPostal, "data3"));
			go.writeUtf8(GetContactColumn(curPostal, "data2"));
			go.writeUtf8(GetContactColumn(curPostal, "data1"));			
		}
		
		if (curPostal != null) curPostal.close();
		return bos.getBuffer();
	}

	// Output format: record count, then per address: contact id, address type, country, city, postcode, street
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllAddr() throws IOException
	{
		// Selects every StructuredPostal row across all contacts, with the same literal mimetype
		// selection as getContactAllNames.
		Uri datauri = ContactsContract.Data.CONTENT_URI;
		android.database.Cursor curPostal = mActivity.getContentResolver().query (datauri,
			new String[] {
				ContactsContract.Data.CONTACT_ID,
				StructuredPostal.COUNTRY,
				StructuredPostal.CITY,
				StructuredPostal.POSTCODE,
				StructuredPostal.STREET,
				StructuredPostal.REGION,
				StructuredPostal.TYPE
			},
			// contact addresses query
			android.provider.ContactsContract.Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'", null, null
			);
		int cntAddr = 0;
		if (curPostal != null) {
			cntAddr=curPostal.getCount();
		}
		
		// Fixed initial capacity, independent of the row count.
		ByteArrayOutputStreamDirect bos = new ByteArrayOutputStreamDirect(10000);
		AndroidGoOutputStream go = new AndroidGoOutputStream(bos);
		
		go.writeInt(cntAddr); // record cnt
		for (int i = 0;i<cntAddr;i++) {
			curPostal.moveToPosition(i);
			go.writeInt(curPostal.getInt(0));
			// The address type is written right after the contact id, ahead of the strings, so the
			// output order differs from the projection order.
			go.writeInt(curPostal.getInt(curPostal.getColumnIndex(StructuredPostal.TYPE)));
			// Indexes 1 to 4 follow the projection (country, city, postcode, street), and each
			// null column is written as an empty string.
			go.writeUtf8(curPostal.isNull(1)?"":curPostal.getString(1)); // country
			go.writeUtf8(curPostal.isNull(2)?"":curPostal.getString(2)); // city
			go.writeUtf8(curPostal.isNull(3)?"":curPostal.getString(3)); // postcode
			go.writeUtf8(curPostal.isNull(4)?"":curPostal.getString(4)); // street			
		}
		if (curPostal != null) curPostal.close();
		return bos.getBuffer();
	}

	// Inserts a contact with a name and up to three addresses (home, work, other)
	@SuppressWarnings("deprecation")
	public OutArgs insertContact(String familyName, String givenName,
			String homeStreet, String homeCity, String homePostcode, String homeRegion, String homeCountry,
			String workStreet, String workCity, String workPostcode, String workRegion, String workCountry,
			String otherStreet, String otherCity, String otherPostcode, String otherRegion, String otherCountry) {
		OutArgs result;
		// With Config.enableInsertContactWithNewApi set and SDK above 10, the rows are only handed
		// to the contacts app through ACTION_INSERT and nothing is written here, so no row id
		// exists and 0 is returned. If register_functors is false, no intent is sent but 0 is
		// still returned.
		if (Config.enableInsertContactWithNewApi && Build.VERSION.SDK_INT > 10) {
			// Let the contacts application insert the contact
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			cv.put(StructuredName.FAMILY_NAME, familyName);
			cv.put(StructuredName.GIVEN_NAME, givenName);
			data.add(cv);
			addContactAddressOverAPI10(data, StructuredPostal.TYPE_HOME, homeStreet, homeCity, homePostcode, homeRegion, homeCountry);
			addContactAddressOverAPI10(data, StructuredPostal.TYPE_WORK, workStreet, workCity, workPostcode, workRegion, workCountry);
			addContactAddressOverAPI10(data, StructuredPostal.TYPE_OTHER, otherStreet, otherCity, otherPostcode, otherRegion, otherCountry);
			if (Config.getBool("android", "register_functors", true)) {
				Intent insertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				insertIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
				mActivity.startActivity(insertIntent);
			}
			result = new OutArgs(0L);
		}
		else
		{
			// Otherwise the contact is written directly: an empty raw contact, then the name row
			// and up to three address rows under its data directory, then the aggregation update.
			// The result is the new raw contact id.
			ContentResolver cr = mActivity.getContentResolver();
			ContentValues cv = new ContentValues();
			Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
			// Marks the caller as a sync adapter, the same query parameter that
			// wrapWithSyncAdapter adds.
			rawContactsUri = rawContactsUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			Uri rawContactUri = cr.insert(rawContactsUri, cv);

			// Every data row is written under this raw contact's data directory, which is why the
			// name and postal Uris are built the same way.
			Uri dataNameUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
			cv.clear();
			cv.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			cv.put(StructuredName.FAMILY_NAME, familyName);
			cv.put(StructuredName.GIVEN_NAME, givenName);
			cr.insert(dataNameUri, cv);

			Uri dataPostalUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
			addContactAddressUntilAPI10(dataPostalUri, StructuredPostal.TYPE_HOME, homeStreet, homeCity, homePostcode, homeRegion, homeCountry);
			addContactAddressUntilAPI10(dataPostalUri, StructuredPostal.TYPE_WORK, workStreet, workCity, workPostcode, workRegion, workCountry);
			addContactAddressUntilAPI10(dataPostalUri, StructuredPostal.TYPE_OTHER, otherStreet, otherCity, otherPostcode, otherRegion, otherCountry);

			// Update RawContact to immediately aggregate it into a Contact
			cv.clear();
			// Immediate aggregation joins the raw contact into a Contact right away; SOURCE_ID is
			// cleared in the same update.
			cv.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_IMMEDIATE);
			cv.putNull(ContactsContract.RawContacts.SOURCE_ID);
			cr.update(rawContactUri, cv, null, null);

			startEditContactIntentForResult(rawContactUri);
			// The id is the last path segment of the inserted Uri, for example .../raw_contacts/42
			// gives 42.
			result = new OutArgs(ContentUris.parseId(rawContactUri));
		}
		return result;
	}

	/**
	 * Opens the dialer with the number filled in (ACTION_DIAL does not place the call); the value
	 * is turned into text by string concatenation, and null does nothing.
	 */
	public void uiCall(Object sPhoneNumber) {
		if (sPhoneNumber!=null) {
			Intent dial = new Intent(Intent.ACTION_DIAL);
			dial.setData(Uri.parse("tel:" + sPhoneNumber));
			mActivity.startActivity(dial);
		}
	}

	/**
	 * Builds the shared mail and SMS text. With a valid coord it starts with a space, a map link
	 * and a space, then title, address, encoded coord, phone and notes, each followed by a space.
	 * The last character is then removed. Example: invalid coord, title "Home", address "Home,
	 * Main St", empty phone and notes gives "Home, Main St".
	 */
	private StringBuilder composeMessageText(String title, String address, GCoor coord, String phone, String notes) {
		StringBuilder msgBuilder = new StringBuilder();

		if (coord.isValid()) {
			final String separator = " ";
			msgBuilder.append(separator);

			// Google Maps handling
			final String googleMaps = "http://maps.google.com/maps?q=";
			msgBuilder.append(googleMaps).append(coord.latitude).append(",").append(coord.longitude);

			msgBuilder.append(separator);
		}

		// The title is dropped when the address already begins with it, so it is not printed
		// twice.
		if (title.length()>0 && !(address.length()>0 && address.startsWith(title)))
			msgBuilder.append(title).append(" ");
		if (address.length()>0)
			msgBuilder.append(address).append(" ");
		if (coord.isValid())
			msgBuilder.append(GPSUtils.encodeGPSCoord(coord)).append(" ");
		if (phone.length()>0)
			msgBuilder.append(phone).append(" ");
		if (notes.length()>0)
			msgBuilder.append(notes).append(" ");
		// strip the trailing separator
		if (msgBuilder.length() > 0)
			msgBuilder.delete(msgBuilder.length() - " ".length(), msgBuilder.length());

		return msgBuilder;
	}

	/**
	 * Opens the editor only when register_functors is true. In that case it also records the Uri
	 * so deleteRecentlyInserted can undo the insert; otherwise the previous value stays.
	 */
	@SuppressWarnings("deprecation")
	private void startEditContactIntentForResult(Uri resultContactUri) {
		if (Config.getBool("android", "register_functors", true)) {
			Intent editContactIntent = new Intent(Intent.ACTION_EDIT);
			editContactIntent.setData(resultContactUri);
			mRecentlyInsertedContact = resultContactUri;
			// The editor's result comes back to the activity under this request code.
			mActivity.startActivityForResult(editContactIntent, EditContactResultHandler.REQUEST_EDIT_CONTACT);
		}
	}

	/**
	 * Adds caller_is_syncadapter=true to baseUri.
	 */
	private Uri wrapWithSyncAdapter(Uri baseUri) {
		return baseUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	public void resetRecentlyInserted() { mRecentlyInsertedContact = null; }

	/**
	 * Adds a place as a contact. When the flag is false it writes a raw contact with name, home
	 * address, optional phone, notes and coordinates, then aggregates it. Otherwise it writes a
	 * legacy People entry with a postal contact method and phone. Both branches end by opening the
	 * editor on the new entry.
	 */
	@SuppressWarnings("deprecation")
	public void uiInsertContact(String title, String address, String country, String region, String city, String street_addr_1, String street_addr_2, String zipcode, String coord, String phone, String notes) {
		Application.D3(logname, "Insert Contact: "+title+","+city+street_addr_1+street_addr_2+","+coord+","+phone+","+notes+"("+address+")");

		ContentResolver cr = mActivity.getContentResolver();
		ContentValues cv = new ContentValues();
		if (!oldInsertContactMethod.value) {
			// Use the new API if option old_insert_contact_method is not set in sysconfig

			// 1. Insert Raw Contact and return it's Uri

			Uri dataUri = wrapWithSyncAdapter(ContactsHelper.RawContacts.CONTENT_URI);
			Application.D3(logname, "RawContact base Uri: "+dataUri);

			Uri rawContactUri = cr.insert(dataUri, cv);
			Application.D3(logname, "Inserted Uri (rawcontact): "+rawContactUri);			

			// 2. Data: Default (last) Name

			Uri dataStructuredNameUri = Uri.withAppendedPath(rawContactUri, ContactsHelper.RawContacts.Data.CONTENT_DIRECTORY);
			cv.clear();
			cv.put(ContactsHelper.DataColumns.MIMETYPE, ContactsHelper.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// The title is stored as both the display name and the given name.
			cv.put(ContactsHelper.CommonDataKinds.StructuredName.DISPLAY_NAME, title);
			cv.put(ContactsHelper.CommonDataKinds.StructuredName.GIVEN_NAME, title);
			Uri dataNameUri = cr.insert(dataStructuredNameUri, cv);
			Application.D3(logname,"Inserted Uri (name): "+dataNameUri);			

			// 3. Data: Postal Address

			Uri dataPostalUri = Uri.withAppendedPath(rawContactUri, ContactsHelper.RawContacts.Data.CONTENT_DIRECTORY);
			cv.clear();
			// This address row is inserted even when all its parts are empty. The street joins
			// both lines with a space: "Main St" and "Apt 4" give "Main St Apt 4".
			cv.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE) ;
			cv.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME) ;
			cv.put(StructuredPostal.COUNTRY, country);
			cv.put(StructuredPostal.REGION, region);
			cv.put(StructuredPostal.CITY, city);
			cv.put(StructuredPostal.STREET, street_addr_1+" "+street_addr_2);
			cv.put(StructuredPostal.POSTCODE, zipcode);

			Uri dataPostUri = cr.insert(dataPostalUri, cv);
			Application.D3(logname,"Inserted Uri (address): "+dataPostUri);			

			// 4. Data: Phone
			if (phone.length()>0) 
			{
				Uri dataPhoneUri = Uri.withAppendedPath(rawContactUri, ContactsHelper.RawContacts.Data.CONTENT_DIRECTORY);
				cv.clear();
				cv.put(ContactsHelper.DataColumns.MIMETYPE, ContactsHelper.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cv.put(ContactsHelper.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);				
				cv.put(ContactsHelper.CommonDataKinds.Phone.NUMBER, phone);
				// dataPostUri is reused here only to log the new row's Uri.
				dataPostUri = cr.insert(dataPhoneUri, cv);
				Application.D3(logname,"Inserted Uri (phone): "+dataPostUri);			 
			}

			// 5. Data: Memo
			if (notes.length() > 0) {
				Uri dataNotesUri = Uri.withAppendedPath(rawContactUri, ContactsHelper.RawContacts.Data.CONTENT_DIRECTORY);
				cv.clear();
				cv.put(ContactsHelper.DataColumns.MIMETYPE, ContactsHelper.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				cv.put(ContactsHelper.CommonDataKinds.Note.NOTE, notes);
				dataPostUri = cr.insert(dataNotesUri, cv);
				Application.D3(logname, "Inserted Uri (notes): "+dataPostUri);
			}


			// 6. GCoor Data
			if (coord.length() > 0) {
				Uri dataPostUri_GCoor = Uri.withAppendedPath(rawContactUri, ContactsHelper.RawContacts.Data.CONTENT_DIRECTORY);
				cv.clear();
				// Custom mimetype row with latitude in data1 and longitude in data2, stored as
				// decimal strings from Double.toString.
				cv.put(ContactsHelper.DataColumns.MIMETYPE, "vnd.android.cursor.item/motonav_gcoor");
				GCoor gcoor = GPSUtils.parseGCoorFromString(coord);
				Application.D3(logname, "Coor parsed: "+gcoor.latitude+" "+gcoor.longitude);
				cv.put("data1", Double.toString(gcoor.latitude));
				cv.put("data2", Double.toString(gcoor.longitude));
				Uri ret = cr.insert(dataPostUri_GCoor, cv);
				Application.D3(logname, "Inserted Uri (Coor): "+ret);
			}

			// Update RawContact to immediately aggregate it into a Contact
			cv.clear();
			cv.put(ContactsHelper.RawContactsColumns.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_IMMEDIATE);
			cv.putNull(ContactsHelper.RawContactsColumns.SOURCE_ID);

			// The number of updated rows is only logged and does not change the flow.
			int updated = cr.update(rawContactUri, cv, null, null);

			Application.D3(logname, "Updated Rawcontact "+rawContactUri+"; updated rows: "+updated);

			// 7. Start Contact Editor for Post Effects

			startEditContactIntentForResult(rawContactUri);
		}
		else // --------------------------------------- Use old API ---------------------------------------
		{
			// People.NAME takes the title; the NOTES column is set only for non-empty notes.
			cv.clear();
			cv.put(android.provider.Contacts.People.NAME, title);
			if (notes.length()>0)
				cv.put(android.provider.Contacts.People.NOTES, notes);
			Uri datacontactUri = cr.insert(android.provider.Contacts.People.CONTENT_URI, cv);
			Application.D3(getClass().toString(), "Base Contact Uri: "+datacontactUri);

			// The legacy API keeps the address as one free-text postal entry. It begins with a
			// space, then the address, then a space and the normalized coordinate when one is
			// given.
			if (address.length()>0 || coord.length()>0) {
				StringBuilder msgBuilder = new StringBuilder();
				final String separator = " ";
				
				msgBuilder
				.append(separator)
				.append(address);

				if (coord.length()>0)
				{
					msgBuilder
					.append(separator)
					.append(GPSUtils.normalizeGPSFormatted(coord.toString(), 0));
				}

				cv.clear();
				cv.put(android.provider.Contacts.ContactMethods.KIND, android.provider.Contacts.KIND_POSTAL);
				cv.put(android.provider.Contacts.ContactMethods.DATA, msgBuilder.toString());
				cv.put(android.provider.Contacts.ContactMethods.TYPE, android.provider.Contacts.ContactMethods.TYPE_HOME);
				// Postal and phone rows are inserted under the new person's contact_methods and
				// phones sub-paths.
				Uri dataPostalUri = Uri.withAppendedPath(datacontactUri, "contact_methods");
				Application.D3(getClass().toString(), "Postal Uri: "+dataPostalUri);
				Uri dataPostUri = cr.insert(dataPostalUri, cv);
				Application.D3(getClass().toString(), "Inserted Uri (postal): "+dataPostUri);

			}

			if (phone.length()>0)
			{
				cv.clear();
				cv.put(android.provider.Contacts.Phones.NUMBER, phone);
				cv.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.ContactMethods.TYPE_HOME);
				Uri datacontactPhonesUri = Uri.withAppendedPath(datacontactUri, "phones");
				cr.insert(datacontactPhonesUri, cv);				 
			}

			startEditContactIntentForResult(datacontactUri);
		}
	}

	/**
	 * Warns instead of sending when there is neither a name nor a valid coordinate, or when the
	 * composed text comes out empty. Otherwise it offers a chooser for a plain-text ACTION_SEND
	 * with the subject set.
	 */
	public void uiSendMail(String strSubject, String strName, String strAddress, GCoor coord, String phone, String notes) {
		Application.D3(logname, String.format("SendMail: subject: %s. name = '%s' address = '%s' coord = '%s' phone = '%s' notes = '%s'", strSubject, strName, strAddress, coord, phone, notes));
		
		if (strName.length() <= 0 && !coord.isValid())
			Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
		else
	    {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
				// The recipient list holds one empty string, so the user fills in the address in
				// the mail app.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				StringBuilder msgBuilder = composeMessageText(strName, strAddress, coord, phone, notes);
				if (msgBuilder.length()>0) {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBuilder.toString());
					Application.D3(logname, "Sending Email with data '"+msgBuilder+"'");
					mActivity.startActivity(Intent.createChooser(emailIntent, "SendMail"));
				}
				else
					Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
	    }
	}

	/**
	 * Opens the contact picker over all contacts.
	 */
	public void uiShowContacts() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The picked contact comes back to the activity under this request code.
		mActivity.startActivityForResult(intent, ContactPickerResultHandler.REQUEST_PICK_CONTACT);
	}

	/**
	 * Builds the Contacts Uri with the id appended as the last path segment, for example id 17
	 * gives .../contacts/17, and opens it for viewing.
	 */
	public void uiShowContact(long contact_id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}

	/**
	 * Opens the messaging app with the composed text in the sms_body extra and no recipient.
	 * Unlike uiSendMail there is no name or coord pre-check, so only an empty composed text shows
	 * the warning.
	 */
	public void uiSendSms(String strName, String strAddress, GCoor coord, String phone, String notes) {
		Application.D4(logname, "SendSMS: "+strName+","+strAddress+","+coord+","+phone+","+notes);
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		StringBuilder msgBuilder = composeMessageText(strName, strAddress, coord, phone, notes);
		if (msgBuilder.length()>0) {
			smsIntent.putExtra("sms_body", msgBuilder.toString());
			Application.D3(logname, "Sending SMS with data '"+msgBuilder+"'");
			mActivity.startActivity(smsIntent);
		}
		else
			Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
	};

}
