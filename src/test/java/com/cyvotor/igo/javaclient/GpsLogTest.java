package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.GpsListenersTest.TIME;
import static com.cyvotor.igo.javaclient.GpsListenersTest.advance;
import static com.cyvotor.igo.javaclient.GpsListenersTest.engineGets;
import static com.cyvotor.igo.javaclient.GpsListenersTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsLogTest {
	private static void writeSysTxt(String text) throws Exception {
		new File(Config.sdcardDir).mkdirs();
		try (FileWriter w = new FileWriter(Config.sdcardDir + "sys.txt")) {
			w.write(text);
		}
	}

	private static long count(String line) {
		return Launch.engineLog().stream().filter(l -> l.startsWith(line)).count();
	}

	@Test
	public void recordedFixesReplayToTheEngine() throws Exception {
		writeSysTxt("[gps]\nlog_record=fixes.log\n");
		ShadowLocationManager lm = GpsListenersTest.startListening();
		final String first = "GpsDataUpdate 47.497900 19.040200 0 0 36 2024-05-06 46401000 ";
		final String second = "GpsDataUpdate 47.498100 19.040500 0 0 45 2024-05-06 46402000 ";
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.4979, 19.0402, 10, TIME + 1000));
		engineGets(first);
		advance(1000);
		Thread.sleep(500); // the replay keeps this pace, in which the loop below moves the clock
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.4981, 19.0405, 12.5f, TIME + 2000));
		engineGets(second);

		final List<Location> recorded = new ArrayList<Location>();
		LocationListenerLogReader reader = new LocationListenerLogReader(new LocationListener() {
			public void onLocationChanged(Location l) { recorded.add(l); }
		}, new ObjectInputStream(new FileInputStream(Config.sdcardDir + "fixes.log")));
		while (!reader.isEOF()) {
			reader.readNextTimestamp();
			reader.readNextRecord(false);
		}
		assertEquals(2, recorded.size());
		assertEquals(47.4981, recorded.get(1).getLatitude(), 0);
		assertEquals(12.5f, recorded.get(1).getSpeed(), 0);
		assertEquals(TIME + 2000, recorded.get(1).getTime());

		// the engine's UI switches GPS off and on: the listener reads the settings anew
		writeSysTxt("[gps]\nlog_replay=fixes.log\n");
		Config.reload(0);
		ServerRunner.uiWantGpsListener(false);
		advance(1500);
		assertTrue(Launch.runUntil(() -> !LocationListenerImpl.isListening(), 5000));
		ServerRunner.uiWantGpsListener(true);
		// a replayed fix counts as new only when the clock has moved since the one before
		assertTrue(String.join("\n", Launch.engineLog()), Launch.runUntil(() -> {
			advance(100);
			return count(first) == 2 && count(second) == 2;
		}, 10000));
	}
}
