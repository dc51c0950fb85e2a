/*
 * Exercises the path from the engine into Java. EngineCalls.call serializes the arguments as the
 * engine would, NNG.onRemoteCall dispatches them by functor name, and the answer bytes are read
 * back with AndroidGoInputStream. The tests cover answers written as supported objects or as raw
 * regions, void functors, and argument conversion (CString to String, long narrowed to int). An
 * unknown name, too few arguments or an unusable argument each answer two bytes, while a method
 * that throws answers nothing and is logged. The last test checks which thread the engine's
 * priority lands on.
 */
package com.cyvotor.igo.javaclient.androidgo;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.call;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.engineGot;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.NNGThread;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.browser.BrowserActivity;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The engine calls Java: NNG.onRemoteCall -> AndroidGo.callFunctor. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest
{
	@Test
	public void engineCallsRegisteredFunctors() throws Exception
	{
		// The activity is needed for the map view size and the display density that the functors
		// report.
		PrimoActivity activity = Launch.start(null);

		// OutArgs: value by value
		AndroidGoInputStream in = call("android.getmapviewdimensions");
		// The map view is the first child of the content frame, and getmapviewdimensions writes
		// its width and then its height as two values.
		View map = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(map.getWidth(), in.readSupportedObject().value);
		assertEquals(map.getHeight(), in.readSupportedObject().value);
		// a plain result: one supported object
		assertEquals(activity.getDisplayDensityDpi(), call("android.getdisplaydensity").readSupportedObject().value);
		// a region: as the functor wrote it (no contacts provider: the count 0 alone)
		in = call("android.contact.getAllNames");
		// The answer is a zero record count with no bytes after it.
		assertEquals(0, in.readInt());
		assertEquals(0, in.available());

		// CString -> String; void answers nothing
		assertEquals(0, call("android.intent.start_simple", new CString("com.example.nav/.Main")).available());
		assertEquals("com.example.nav/.Main", shadowOf(activity).getNextStartedActivity().getComponent().flattenToShortString());
		call("android.browser.open_url", "http://127.0.0.1/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/help", view.getAction() + " " + view.getData());

		// a long narrows to the int parameter
		call("android.browser.addButton", 2L, "OK", "ok");
		call("android.browser.show", "http://127.0.0.1/page", "ui.onPage");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The button added before show reaches BrowserActivity inside the buttonData extra.
		BrowserActivity.ButtonData button = (BrowserActivity.ButtonData) ((ArrayList<?>) browser.getSerializableExtra("buttonData")).get(0);
		assertEquals(2 + " OK ok", button.positionID + " " + button.buttonText + " " + button.callbackID);
	}

	@Test
	public void unknownNameOrTooFewArgumentsAnswersTwoBytes() throws Exception
	{
		// Registers only the browser functors, so show is known and the missing second argument is
		// the only fault.
		InAppBrowser.INSTANCE.registerFunctors();
		for (AndroidGoInputStream in : new AndroidGoInputStream[] {
				call("android.no_such_functor"), call("android.browser.show", "http://127.0.0.1/page") })
		{
			// Both answers are exactly two bytes holding a zero short.
			assertEquals(2, in.available());
			assertEquals(0, in.readShort());
		}
	}

	@Test
	public void unusableArgumentAnswersTwoBytesAndThrowingMethodNothing() throws Exception
	{
		InAppBrowser.INSTANCE.registerFunctors();
		// a double for the int position
		assertEquals(2, call("android.browser.addButton", 1.5, "OK", "ok").available());
		// close without an open browser throws IllegalStateException
		assertEquals(0, call("android.browser.close").available());
		// The exception is only logged, so the test looks for it in the shadow log.
		assertTrue(logged("Error invoking method: close"));
	}

	@Test
	public void engineDaemonRunsItsCallbackAtThePriorityTheEngineSets() throws Exception
	{
		NNGThread daemon = new NNGThread(0);
		daemon.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); // kept until the callback runs
		// The engine is given 7 and logs it back as callFunctor 7 from the daemon.
		NNG.startNNGThread(daemon, 7);
		// Waits at most 5 s for the daemon to finish.
		daemon.join(5000);
		assertTrue(engineGot("callFunctor 7"));
		// the daemon took the priority, not the thread that started it
		assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
	}
}
