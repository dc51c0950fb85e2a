/*
 * Starts the app and waits for the engine's first orientation line. It then sends touches, two key
 * presses and a landscape configuration through the map view and the activity. Finally it checks
 * that the engine got them in order as consecutive lines.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Touches, keys and a rotation on the map view reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	private static void press(PrimoActivity activity, int keyCode)
	{
		// Each press is a down event then an up event; device id -1 is the value of
		// KeyCharacterMap.VIRTUAL_KEYBOARD, and the flag marks the event as coming from the
		// system.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, -1, 0, KeyEvent.FLAG_FROM_SYSTEM));
	}

	@Test
	public void touchKeysAndLandscapeReachTheEngine()
	{
		final PrimoActivity activity = Launch.start(null);
		final View map = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// the engine learns the start orientation (portrait) first
		assertTrue(Launch.runUntil(() -> Launch.engineLog().contains("OrientationChanged 0"), 10000));
		ShadowLog.clear();
		// The second argument of obtain is the event time, which becomes the last number the
		// engine gets: 100, 150 and 200.
		map.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10, 20, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_MOVE, 30, 40, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(100, 200, MotionEvent.ACTION_UP, 30, 40, 0));
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		press(activity, KeyEvent.KEYCODE_A);
		final Configuration land = new Configuration(activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(land);
		// pointer, action (down 4, move 3, up 5), x, y, time; 'a' goes as 97 | IGO_KEYCODE_UNICODE
		final String calls = "SendTouch 0 4 10 20 100\nSendTouch 0 3 30 40 150\nSendTouch 0 5 30 40 200\n"
				+ "KeyDown 37\nKeyUp 37\nKeyDown 65633\nKeyUp 65633\nOrientationChanged 1";
		// 65633 is 97 with bit 65536 set; the failure message shows the engine log as it stood.
		assertTrue(String.join("\n", Launch.engineLog()), Launch.runUntil(() -> String.join("\n", Launch.engineLog()).contains(calls), 10000));
	}
}
