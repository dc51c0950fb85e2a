/*
 * Listens for one custom broadcast action and compares its command extra with a fixed string; a
 * missing extra is null and so lands in the unknown-command log.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.ApplicationReceiver;

/**
 * Commands of the PC sync tool, sent as the broadcast ACTION with the command in EXTRA_COMMAND.
 * "exit" stops the engine and closes the activity, so the tool can write the card. Other
 * commands are logged and ignored.
 */
public final class SynctoolCommandReceiver extends ApplicationReceiver {
	private static final String logname = "SynctoolCommandReceiver";

	public static final String ACTION = "com.cyvotor.igo.javaclient.SYNCTOOL_COMMAND";
	public static final String EXTRA_COMMAND = "command";
	public static final String COMMAND_EXIT = "exit";

	/**
	 * The only instance; the private constructor fixes its filter to ACTION alone.
	 */
	public static final SynctoolCommandReceiver instance = new SynctoolCommandReceiver();

	private SynctoolCommandReceiver() {
		super(new IntentFilter(ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String command = intent.getStringExtra(EXTRA_COMMAND);
		// The comparison is exact and case-sensitive, so "EXIT" or " exit" count as unknown.
		if (COMMAND_EXIT.equals(command)) {
			Application.D3(logname, "exit requested by the sync tool");
			Application.exit(true);
		} else {
			Application.D2(logname, "unknown sync tool command: " + command);
		}
	}
}
