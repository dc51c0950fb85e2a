package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest
{
	@Test
	public void exitPressedStopsEverything()
	{
		final PrimoActivity activity = Launch.start(null);
		ShadowLog.clear();
		NNG.onRemoteCall("android.on_exit_pressed", new byte[0]);
		Launch.runUntil(() -> activity.isFinishing(), 10000);
		System.out.println("finishing " + activity.isFinishing());
		final android.app.Instrumentation in = new android.app.Instrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnStop(activity);
		in.callActivityOnDestroy(activity);
		Launch.runUntil(() -> false, 3000);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.msg);
		System.out.println("next started service: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		System.out.println("next stopped service: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
