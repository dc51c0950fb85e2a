/*
 * Maps four storage broadcasts straight onto static Application calls and keeps no state of its
 * own, so each broadcast is handled on its own and any other action only produces the first log
 * line.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The static receiver of the manifest: a mounted or unmounted medium re-checks the card folder
 * (posting or cancelling the "card missing" notification), and the media scanner's start and end
 * are passed on so that Application.waitMediaScanning can wait for the scan.
 */
public final class MediaReceiver extends BroadcastReceiver {
	private static final String logname = "MediaReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Application.D4(logname, "onReceive: " + action + " " + intent.getData());
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			Application.checkForSDCard(true);
		} else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			// Start and finish only set and clear one flag, so a finish without a matching start
			// just leaves it cleared.
			Application.setMediaScanning(true);
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			Application.setMediaScanning(false);
		}
	}
}
