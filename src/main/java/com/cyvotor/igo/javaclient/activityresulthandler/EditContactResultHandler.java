/*
 * Decides the fate of the contact that MailSmsContacts inserted last from the editor's result code
 * alone; the returned Intent is never read.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

/**
 * Result of the contact editor that MailSmsContacts opens on a contact it has just inserted: when the user
 * cancels the editor the new contact is deleted again, otherwise it is kept.
 */
public class EditContactResultHandler implements IActivityResultHandler {

	private static final String logname = "EditContactResultHandler";
	public static final int REQUEST_EDIT_CONTACT = 1249;

	/**
	 * The MailSmsContacts whose most recently inserted contact this handler deletes or keeps.
	 */
	private final MailSmsContacts mContacts;

	public EditContactResultHandler(Activity activity, MailSmsContacts contacts) {
		mContacts = contacts;
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_EDIT_CONTACT;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		Application.D3(logname, "handleActivityResult: resultCode = " + resultCode);
		// Only RESULT_CANCELED deletes; RESULT_OK and any other code keep the contact.
		if (resultCode == Activity.RESULT_CANCELED)
			mContacts.deleteRecentlyInserted();
		else
			mContacts.resetRecentlyInserted();
	}
}
