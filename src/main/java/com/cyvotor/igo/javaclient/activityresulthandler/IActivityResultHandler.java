/*
 * Pairs one request code with what to do when a result carrying that code arrives.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

/**
 * Receives the result of the activities started for one request code.
 */
public interface IActivityResultHandler {
	int getHandledRequestCode();

	void handleActivityResult(int resultCode, Intent data);
}
