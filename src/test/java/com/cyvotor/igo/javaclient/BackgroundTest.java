/*
 * Drives the main activity by hand with Instrumentation through pause, stop, restart, start and
 * resume, checking the engine calls, the background notification and the resume handler's state.
 * The screen-off helper then shows that the state after the screen goes off depends on the
 * engine's background navigation answer.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The activity goes to the background and comes back; the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest
{
	/**
	 * Succeeds once the given lines appear consecutively in the joined engine log within 10 s;
	 * callers pass several lines separated by newlines, so both their order and their adjacency
	 * are checked.
	 */
	private static boolean engineSaid(String calls)
	{
		return Launch.runUntil(() -> String.join("\n", Launch.engineLog()).contains(calls), 10000);
	}

	/** The engine tells whether it navigates in the background, then the screen goes off. */
	private static ResumeHandler.State screenOff(int backgroundNavigation)
	{
		NNG.gps_background_navigation_viewer(backgroundNavigation);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast before the state is read; without it the
		// state would still be the one from before the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		return ResumeHandler.INSTANCE.getState();
	}

	@Test
	public void pauseSuspendsResumeResumesScreenOffFollowsBackgroundNavigation()
	{
		final PrimoActivity activity = Launch.start(null);
		final ShadowNotificationManager nm = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		final Instrumentation system = new Instrumentation();
		// Clearing the log first keeps lines from startup from satisfying the searches that
		// follow.
		ShadowLog.clear();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		assertTrue(engineSaid("Suspend\nstatus 2300\nstatus 2400"));
		assertNotNull(nm.getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
		assertEquals(ResumeHandler.State.BACKGROUND, ResumeHandler.INSTANCE.getState());

		system.callActivityOnRestart(activity);
		system.callActivityOnStart(activity);
		system.callActivityOnResume(activity);
		assertTrue(engineSaid("Resume\nstatus 2100\nstatus 2200\nframe "));
		assertNull(nm.getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));

		// Going to the background again makes both screen-off checks start from BACKGROUND: with
		// navigation 1 the state stays there, and with 0 it drops to FULLY_PAUSED.
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		assertEquals(ResumeHandler.State.BACKGROUND, screenOff(1));
		assertEquals(ResumeHandler.State.FULLY_PAUSED, screenOff(0));
	}
}
