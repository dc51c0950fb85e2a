/*
 * The processIntent shown in OldFormatContactAddressProcesser runs matchesIntent itself and
 * returns false on no match, so calling it alone is enough.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/**
 * Handles one kind of intent the activity receives. IgoActivity asks every processer in turn; the first
 * matching one that returns true from processIntent ends the search.
 */
public interface IIntentProcesser {
	boolean matchesIntent(Intent intent);

	boolean processIntent(Intent intent);
}
