/*
 * Call state reaches ResumeHandler through the PHONE_STATE broadcast in onReceive, and it can also
 * be read directly with getState. getState answers in the same three strings, so its result can go
 * to processState just like a broadcast's.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.receiver.ApplicationReceiver;

/**
 * Passes the phone's call state ("IDLE", "RINGING" or "OFFHOOK") on to ResumeHandler, which
 * moves the app to the background during a call and mutes it.
 */
public final class PhoneIntentReceiver extends ApplicationReceiver {
	private static final String logname = "PhoneIntentReceiver";

	public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();

	private PhoneIntentReceiver() {
		super(new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	/**
	 * The current call state in the names the PHONE_STATE broadcast uses, or null when the
	 * telephony service does not tell it (then processState ignores it).
	 */
	public static String getState() {
		final TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Any state other than ringing or off-hook, CALL_STATE_IDLE included, is reported as
			// idle.
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				return TelephonyManager.EXTRA_STATE_RINGING;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return TelephonyManager.EXTRA_STATE_OFFHOOK;
			default:
				return TelephonyManager.EXTRA_STATE_IDLE;
			}
		} catch (SecurityException e) {
			// getCallState needs a phone-state permission on newer systems; without it, it throws
			// instead of answering.
			Application.D2(logname, "getState: call state not readable", e);
			return null;
		}
	}

	public static void processState(final String state) {
		Application.D4(logname, "processState: " + state);
		ResumeHandler.INSTANCE.setPhoneState(state);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			// A broadcast without the extra passes null on unchanged.
			processState(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
		}
	}
}
