/*
 * Covers startup without the card folder, and the media broadcasts. The first test launches
 * PrimoActivity with no Config.sdcardDir and follows it to the InsertSDCard screen. It then drives
 * the unmount broadcast, the dismissal of the notification and the remount broadcast. The second
 * test checks that waitMediaScanning blocks from the scanner-started broadcast until the
 * scanner-finished one.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupCardMissingTest
{
	/** Robolectric registers the manifest's receivers with their actions only, so no file: data */
	private static void broadcast(String action)
	{
		// Idling the main looper lets the receivers handle the broadcast before the caller checks
		// anything.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutCardFolderInsertSDCardShowsTheAppExitsAndTheNotificationFollowsTheCard()
	{
		final android.app.Application app = RuntimeEnvironment.getApplication();
		// Precondition: the card folder must be absent, or the launch would not turn to
		// InsertSDCard.
		assertFalse(new File(Config.sdcardDir).exists());
		final PrimoActivity primo = Robolectric.buildActivity(PrimoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The launcher activity finishes at once and starts the card screen in its place.
		assertTrue(primo.isFinishing());
		final Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(InsertSDCard.ACTION_DEFAULT, shown.getAction());
		final InsertSDCard insert = Robolectric.buildActivity(InsertSDCard.class, shown).setup().get();
		assertEquals(app.getString(R.string.sdcard_missing),
				((TextView) insert.findViewById(R.id.warner_message)).getText().toString());

		broadcast(Intent.ACTION_MEDIA_UNMOUNTED);
		final Notification n = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(Application.NOTIFY_ID_MISSING_SDCARD);
		assertNotNull(n);
		assertTrue(Application.isThereSDNotification());
		// The delete intent is what dismissing the notification sends; opened as InsertSDCard, it
		// finishes straight away and clears the notification flag.
		final Intent clear = shadowOf(n.deleteIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(InsertSDCard.class, clear).setup().get().isFinishing());
		assertFalse(Application.isThereSDNotification());

		// the card comes back: the InsertSDCard screen is closed
		new File(Config.sdcardDir).mkdirs();
		broadcast(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(insert.isFinishing());
	}

	@Test
	public void mediaScannerBroadcastsHoldAndReleaseTheWaitForTheScan() throws Exception
	{
		broadcast(Intent.ACTION_MEDIA_SCANNER_STARTED);
		final Thread waiter = new Thread(Application::waitMediaScanning);
		waiter.start();
		// After 300 ms the waiter must still be blocked while the scan is in progress.
		waiter.join(300);
		assertTrue(waiter.isAlive());
		broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Allows up to 5 s for the release once the finished broadcast is handled.
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
}
