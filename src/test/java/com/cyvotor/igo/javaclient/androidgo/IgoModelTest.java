package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** IgoModel and SysConfig through queued actions, completed in a batch. */
@RunWith(RobolectricTestRunner.class)
public class IgoModelTest
{
	final Boolean[] done = { null };

	void startBatch()
	{
		AndroidGo.getInstance().startBatch(new AndroidGo.IActionSucceeded() {
			public void actionSucceeded(String query, boolean success) { done[0] = success; }
		});
	}

	boolean waitDone()
	{
		return Launch.runUntil(new BooleanSupplier() {
			public boolean getAsBoolean() { return done[0] != null; }
		}, 5000);
	}

	@Test
	public void modelRoundTripsAndSysConfigAnswersDefault()
	{
		Launch.start(null);
		new IgoModel<Integer>("map.zoom", 0).set(42);
		IgoModel<Integer> read = new IgoModel<Integer>("map.zoom", 0);
		Result<Integer> setting = new Result<Integer>(null);
		AndroidGo go = AndroidGo.getInstance();
		startBatch();
		read.get();
		go.getSysConfig().getInt("map", "no_such_key", setting, 7);
		go.endBatch();
		assertTrue(waitDone());
		assertTrue(done[0]);
		assertEquals(42, (int) read.getValue());
		assertEquals(7, (int) setting.value);
		assertTrue(Launch.engineLog().contains("getSettingFromSysConfig map no_such_key default=0200000007"));
	}

	@Test
	public void taskThatCannotBeSentFailsItsBatch()
	{
		startBatch();
		// no default given and none held: null cannot be sent
		AndroidGo.getInstance().getSysConfig().getString("android", "no_such_key", new Result<String>(null));
		AndroidGo.getInstance().endBatch();
		AndroidGo.getInstance().process();
		assertTrue(waitDone());
		assertEquals(Boolean.FALSE, done[0]);
	}
}
