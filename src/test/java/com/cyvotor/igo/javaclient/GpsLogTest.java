/*
 * Records two GPS fixes to a log file, then switches the settings to replay that file and restarts
 * the listener, so the two fixes reach the engine a second time. The second test feeds the log
 * player a file with a wrong header and a file cut short, and checks that each ends the replay
 * with a logged error.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.GpsListenersTest.TIME;
import static com.cyvotor.igo.javaclient.GpsListenersTest.advance;
import static com.cyvotor.igo.javaclient.GpsListenersTest.engineGets;
import static com.cyvotor.igo.javaclient.GpsListenersTest.fix;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GpsLogTest {
	/**
	 * Counts the engine lines that start with the given line; the replay test expects each
	 * recorded fix twice.
	 */
	private static long count(String line) {
		return Launch.engineLog().stream().filter(l -> l.startsWith(line)).count();
	}

	@Test
	public void recordedFixesReplayToTheEngine() throws Exception {
		sysTxt("[gps]\nlog_record=fixes.log\n");
		ShadowLocationManager lm = GpsListenersTest.startListening();
		final String first = "GpsDataUpdate 47.497900 19.040200 0 0 36 2024-05-06 46401000 ";
		final String second = "GpsDataUpdate 47.498100 19.040500 0 0 45 2024-05-06 46402000 ";
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.4979, 19.0402, 10, TIME + 1000));
		engineGets(first);
		advance(1000);
		Thread.sleep(500); // the replay keeps this pace, in which the loop below moves the clock
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.4981, 19.0405, 12.5f, TIME + 2000));
		engineGets(second);

		// the engine's UI switches GPS off and on: the listener reads the settings anew
		sysTxt("[gps]\nlog_replay=fixes.log\n");
		Config.reload(0);
		ServerRunner.uiWantGpsListener(false);
		// Moving the clock 1.5 s passes the once-a-second switch pause, so the listener can turn
		// off.
		advance(1500);
		assertTrue(Launch.runUntil(() -> !LocationListenerImpl.isListening(), 5000));
		ServerRunner.uiWantGpsListener(true);
		// a replayed fix counts as new only when the clock has moved since the one before
		assertTrue(String.join("\n", Launch.engineLog()), Launch.runUntil(() -> {
			// Each pass moves the clock 100 ms so replayed fixes get new time stamps; runUntil
			// still gives up after 10 s of wall time.
			advance(100);
			return count(first) == 2 && count(second) == 2;
		}, 10000));
	}

	@Test
	public void badLogsEndTheReplay() throws Exception {
		sysTxt("[debug]\nlogcat_level=5\n");
		// No app is started in this test, so the settings are reloaded by hand.
		Config.reload(0);
		final File log = new File(Config.sdcardDir + "bad.log");
		// a file of another kind, replayed over and over: the player stops
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(log))) {
			out.writeObject("not a location log");
		}
		// The join gives the thread 3 s to end; counting the message exactly once shows the loop
		// did not start over after the bad header.
		LocationListenerLogPlayer player = new LocationListenerLogPlayer(l -> { }, log, true);
		player.join(3000);
		assertFalse(player.isAlive());
		assertEquals(1, ShadowLog.getLogs().stream().filter(i -> i.msg.contains("Bad log file version!")).count());
		// a last record cut short ends the replay as an error
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(log))) {
			out.writeObject("LocationListener log v1.0");
			out.writeLong(0);
			out.writeInt(0);
		}
		// This player does not loop; the exception message is looked for in the log afterwards.
		new LocationListenerLogPlayer(l -> { }, log, false);
		assertTrue(logged("Exception during log playback"));
	}
}
