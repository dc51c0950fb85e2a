/*
 * A screen started from the application context, which is why it needs FLAG_ACTIVITY_NEW_TASK.
 * While showing the missing-card message it registers itself with Application, and it unregisters
 * in onDestroy. A CLEAR intent only sets Application's cleared flag and closes. onCreate and
 * onNewIntent both pass their intent to processIntent, so a running instance that receives a new
 * intent handles it the same way.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells the user that the card folder is missing. The DEFAULT action shows the message with one
 * button that closes it; the CLEAR action (the deleted "card missing" notification) only records
 * that the notification was cleared.
 */
public final class InsertSDCard extends Activity {
	private static final String logname = "InsertSDCard";

	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";
	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";

	public static void show() {
		Application.D3(logname, "show");
		final Intent anIntent = new Intent(ACTION_DEFAULT);
		// setPackage keeps the implicit action inside this application.
		anIntent.setPackage(Application.anApplication.getPackageName());
		anIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.anApplication.startActivity(anIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.D4(logname, "onCreate");
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Unregisters only while still the registered screen, so a newer instance that registered
		// since is not dropped.
		if (Application.getInsertSDCard() == this) {
			Application.setInsertSDCard(null);
		}
		super.onDestroy();
	}

	private void processIntent(Intent intent) {
		if (ACTION_CLEAR.equals(intent.getAction())) {
			Application.D4(logname, "notification cleared");
			Application.setSDNotificationCleared(true);
			finish();
			return;
		}
		// checkForSDCard finishes the registered screen once the folder is back
		Application.setInsertSDCard(this);
		// Reuses a generic three-button layout; only the first button is used and the other two
		// are hidden below.
		setContentView(R.layout.warner_brothers);
		((TextView) findViewById(R.id.warner_message)).setText(R.string.sdcard_missing);
		final Button ok = (Button) findViewById(R.id.warner_button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.warner_button2).setVisibility(View.GONE);
		findViewById(R.id.warner_button3).setVisibility(View.GONE);
	}
}
