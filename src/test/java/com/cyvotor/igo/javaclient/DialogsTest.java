/*
 * Covers two dialog paths. In the first, engine message boxes are shown as alert dialogs while a
 * separate thread blocks in MessageBox until a button is pressed. In the second, client alerts
 * start the alert activity, and its button press or time-out is broadcast back with the client's
 * id. The helpers collect the visible labels, so each test checks both what was shown and what was
 * answered.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicInteger;

/** The engine's message boxes; alerts through WarnerBrothers. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/** An engine thread shows a box; the user presses button; returns "labels -> value". */
	private static String messageBox(int flags, int button)
	{
		// -1 marks that no answer has arrived yet; the wait below relies on real answers being
		// zero or more.
		final AtomicInteger ret = new AtomicInteger(-1);
		// Remembering the latest dialog lets the wait notice the new box even though earlier boxes
		// from this test are still recorded.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// MessageBox blocks until a button is pressed, so it runs on its own thread while this
		// thread idles the main looper through runUntil.
		new Thread(() -> ret.set(NNG.MessageBox("text", null, flags)), "engine").start();
		assertTrue(Launch.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
		final AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("MotoNav", shadowOf(box).getTitle().toString());
		String labels = "";
		// Only visible buttons are listed, in positive, negative, neutral order, so the expected
		// strings depend on this order.
		for (int b : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL})
			if (box.getButton(b).getVisibility() == View.VISIBLE)
				labels += box.getButton(b).getText() + " ";
		box.getButton(button).performClick();
		assertTrue(Launch.runUntil(() -> ret.get() >= 0, 5000));
		return labels + "-> " + ret.get();
	}

	@Test
	public void messageBoxesReturnThePressedButton()
	{
		Launch.start(null);
		assertEquals("Ok -> 1", messageBox(0, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Ok Cancel -> 2", messageBox(1, DialogInterface.BUTTON_NEGATIVE));
		// The flags pick the button set: 0 gives one button, 1 gives two and 2 gives three. The
		// returned number is what the engine gets for the pressed button; here the neutral button
		// returns 4.
		assertEquals("IGNORE ABORT RETRY -> 4", messageBox(2, DialogInterface.BUTTON_NEUTRAL));
	}

	/** Opens the WarnerBrothers that Application.alert started; adds "message|visible labels" to shown. */
	private static WarnerBrothers warner(StringBuilder shown)
	{
		// Takes the start intent recorded by the application and checks that it resolves to the
		// alert activity before building that activity with the same intent.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WarnerBrothers.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		final WarnerBrothers w = Robolectric.buildActivity(WarnerBrothers.class, intent).setup().get();
		shown.append(((TextView) w.findViewById(R.id.warner_message)).getText()).append('|');
		for (int id : new int[] {R.id.warner_button1, R.id.warner_button2, R.id.warner_button3})
			if (w.findViewById(id).getVisibility() == View.VISIBLE)
				shown.append(((Button) w.findViewById(id)).getText()).append(' ');
		return w;
	}

	private static String reply(ShadowApplication app)
	{
		// Reads only the newest broadcast, so each call must directly follow the answer to the
		// alert it checks.
		final Intent i = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
		return i.getAction() + " " + i.getIntExtra("ClientId", -1) + " " + i.getIntExtra("Button", -1);
	}

	@Test
	public void alertsAnswerTheClient()
	{
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final StringBuilder shown = new StringBuilder();
		Application.anApplication.alert("Go on?", 7, "test.REPLY", 0, "Yes", "No", "Later");
		final WarnerBrothers clicked = warner(shown);
		clicked.findViewById(R.id.warner_button2).performClick();
		assertTrue(clicked.isFinishing());
		assertEquals("test.REPLY 7 2", reply(app));

		// With the fourth argument 1 and no press, the activity finishes by itself and the reply
		// carries button 0.
		Application.anApplication.alert("Wait", 8, "test.REPLY", 1, "Ok");
		final WarnerBrothers timed = warner(shown);
		assertTrue(Launch.runUntil(() -> timed.isFinishing(), 5000));
		assertEquals("test.REPLY 8 0", reply(app));

		Application.anApplication.startupTimeoutPopup();
		warner(shown);
		assertEquals("Go on?|Yes No Later Wait|Ok "
				+ RuntimeEnvironment.getApplication().getString(R.string.startup_timeout) + "|Dismiss ",
				shown.toString());
	}
}
