package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a message with up to three buttons. The pressed button's number, or 0 on timeout, is
 * broadcast once to the requester named by the ClientId and Intent extras.
 */
public final class WarnerBrothers extends Activity {

	/**
	 * Used by the click listener to finish this activity.
	 */
	final WarnerBrothers myself = this;
	private static final String logname = "WarnerBrothers";

	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.WarnerBrothers.CLEAR";
	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT";

	private Button[] mButtons = { null, null, null };
	private Timer mTimeoutTimer = null;
	private int mClientId = 0;
	private String mIntentStr = "";


	// -------------------------
	// PRIVATE METHODS
	// -------------------------

	private String getButtonLabelFromIntent(Intent i, int id) {
		String retVal = null;
		String param = "Button" + id;
		if (i.hasExtra(param)) {
			retVal = i.getExtras().getString(param);
		}
		return retVal;
	}

	private synchronized void informClient(int id) {
		// inform the client if needed
		if (mClientId != 0 && !mIntentStr.equals("")) {
			Application.D4(logname, "onClick clientId=" + mClientId
					+ " intentStr=" + mIntentStr + " id=" + id);

			Intent i = new Intent(mIntentStr);
			i.putExtra("ClientId", mClientId);
			i.putExtra("Button", id);
			sendBroadcast(i);
			mClientId = 0; // Nullify the clientId so it can not be called
			// again!
			mIntentStr = ""; // Nullify the intent string as well
		}
	}

	/**
	 * determineB1B2B3 is true only from onCreate, so a later DEFAULT intent leaves the shown
	 * dialog unchanged. Any other action closes it.
	 */
	private void processIntent(Intent intent, boolean determineB1B2B3) {
		// Get the action
		String act = intent.getAction();

		if (act.equals(ACTION_DEFAULT)) {
			// Do not re-initiate the Activity and the Buttons if this is not
			// the first intent to the Activity
			if (determineB1B2B3) {
				// Get the message contents of the Intent
				Bundle extras = intent.getExtras();

				// To which iGO the "exit" broadcast should goto (will be
				// returned in the Intent to allow replies)
				if (intent.hasExtra("ClientId")) {
					mClientId = extras.getInt("ClientId", 0);
					Application.D4(logname, "ClientId = " + mClientId);
				}

				// Which intent string the "exit" should use
				if (intent.hasExtra("Intent")) {
					mIntentStr = extras.getString("Intent");
					Application.D4(logname, "IntentStr = " + mIntentStr);
				}

				// How long to wait until it ends automatically
				if (intent.hasExtra("Timeout")) {
					int timeout = extras.getInt("Timeout");
					if (timeout > 0) {
						Application.D4(logname, "Timeout = " + timeout);
						startTimeout(timeout);
					}
				}

				// The window feature has to be requested before setContentView.
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.warner_brothers);

				Application.D4(logname, "Saying ...");
				// Get the message
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					TextView msg = (TextView) findViewById(R.id.warner_message);
					if (msg != null) {
						CharSequence message = intent
								.getCharSequenceExtra(Intent.EXTRA_TEXT);
						Application.D4(logname, "... " + message);
						msg.setText(message);
					}
				}

				// Set the onClick Listener
				if (setOnClickListener() == true) {
					// Set the labels of the buttons
					setButtons(intent);
					// Set the ICON
					getWindow().setFeatureDrawableResource(
							Window.FEATURE_LEFT_ICON, R.drawable.appicon);

				} else {
					Application.D2(logname,
							"Resource error (missing buttons in warner_brothers)");
					finish();
				}
			}
		} else if (act.equals(ACTION_CLEAR)) {
			finish();
		} else {
			finish();
		}
	}

	private void setButtons(Intent i) {
		int numberOfButtons = 0;
		// The extras Button1..Button3 label buttons 0..2. A button without a label is hidden.
		for (int idx = 0; idx < 3; idx++) {
			String act = getButtonLabelFromIntent(i, idx + 1);
			if (act != null) {
				mButtons[idx].setText(act);
				mButtons[idx].setVisibility(View.VISIBLE);
				numberOfButtons++;
			} else {
				mButtons[idx].setVisibility(View.GONE);
			}
		}
		// If no buttons set put a default button
		if (numberOfButtons == 0) {
			mButtons[0].setText("Dismiss");
			mButtons[0].setVisibility(View.VISIBLE);
		}
	}

	private boolean setOnClickListener() {
		boolean retVal = true;
		mButtons[0] = (Button) findViewById(R.id.warner_button1);
		mButtons[1] = (Button) findViewById(R.id.warner_button2);
		mButtons[2] = (Button) findViewById(R.id.warner_button3);
		for (int idx = 0; idx < 3; idx++) {
			if (mButtons[idx] != null) {
				mButtons[idx].setOnClickListener(myClickListener);
			} else {
				// The remaining buttons still get the listener. false means at least one is
				// missing from the layout.
				retVal = false;
			}
		}
		return retVal;
	}

	private boolean startTimeout(int timeout) {
		boolean retVal = false;
		long delay = 0;
		// Only one timeout per activity. A second request is ignored.
		if (mTimeoutTimer != null) {
			Application.D4(logname, "Timer is busy, no timeout is possible");
		} else {
			// For example, 5 becomes 5000 ms, 1500 stays 1500 ms, and 1000 becomes 1000 s.
			if (timeout > 1000) {
				// Values above 1000 are taken as milliseconds, smaller
				// ones as seconds
				delay = timeout;
			} else {
				delay = timeout * 1000;
			}
			final Timer timer = new Timer();
			mTimeoutTimer = timer;

			try {
				timer.schedule(new TimerTask() {

					@Override
					public void run() {

						// Runs on the timer thread. Button id 0 tells the client the dialog timed
						// out.
						timer.cancel();
						informClient(0);
						finish();
					}

				}, delay);
				retVal = true;
			} catch (IllegalArgumentException iae) {
				Application.D4(logname, "Invalid delay:" + delay);
			} catch (IllegalStateException ise) {
				Application.D4(logname, "Invalid timer state:" + ise);
			}
		}
		return retVal;
	}

	// -------------------------
	// PROTECTED METHODS
	// -------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.D4(logname, "onCreate");
		processIntent(getIntent(), true);
	}

	@Override
	protected void onDestroy() {
		// A dialog closed by a clear request or the back key sends no timeout later.
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent, false);
	}

	/**
	 * Listens to the buttons
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A view not matched to any button reports as button 1.
			int id = 1;
			for (int idx = 0; idx < 3; idx++) {
				if (v.equals(mButtons[idx])) {
					id = idx + 1;
					break;
				}
			}

			// Cancelling here keeps the timeout from firing after a click.
			if (mTimeoutTimer != null) {
				mTimeoutTimer.cancel();
				mTimeoutTimer = null;
			}
			informClient(id);
			myself.finish();
		}

	};
}
