/*
 * Asks the engine to exit through its remote call with an empty payload. It then checks that the
 * engine stops, the activity finishes and both services are stopped once the activity is
 * destroyed. Finally it checks that the log file is closed and then reopened by the next write.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The engine asks to exit (android.on_exit_pressed). */
@RunWith(RobolectricTestRunner.class)
public class ExitTest
{
	@Test
	public void exitPressedStopsEngineActivityServicesAndLog() throws Exception
	{
		final File log = new File(Config.sdcardDir + "exit.log");
		// A level and a file name send the app's log lines, including the activity's destroy line,
		// to exit.log on the card.
		sysTxt("[debug]\nlogcat_level=5\nlogcat_file=exit.log\n");
		final PrimoActivity activity = Launch.start(null);
		ShadowLog.clear();
		NNG.onRemoteCall("android.on_exit_pressed", new byte[0]);
		assertTrue(Launch.runUntil(() -> activity.isFinishing()
				&& Launch.engineLog().contains("status 800"), 10000));
		assertTrue(String.join("\n", Launch.engineLog()).contains("StopEngine\nstatus 600\nstatus 700\nstatus 800"));
		// the system destroys a finishing activity
		final Instrumentation system = new Instrumentation();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stopped services come out in the order they were stopped: the main service first, then
		// the server.
		assertEquals("com.cyvotor.igo.javaclient.MAINSERVICE", app.getNextStoppedService().getAction());
		assertEquals("com.cyvotor.igo.javaclient.SLAPI_SERVER", app.getNextStoppedService().getAction());
		// a closed log opens anew, with a new banner, on the next line
		Application.D2("ExitTest", "after exit");
		final String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		final int closed = text.indexOf("IgoActivity:onDestroy:700");
		// The new banner must come after the destroy line, so the reopened file keeps the earlier
		// text and adds to it.
		assertTrue(text, closed > 0 && text.indexOf("Log started", closed) > 0);
	}
}
