/*
 * Checks that IgoModel values and SysConfig settings reach the engine only as queued tasks. A test
 * opens a batch on AndroidGo with a completion callback, queues reads, closes the batch, then
 * waits for the callback before it looks at any value. The done slot carries the batch's success
 * flag, and null means the batch has not finished.
 */
package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IgoModel and SysConfig through queued actions, completed in a batch. */
@RunWith(RobolectricTestRunner.class)
public class IgoModelTest
{
	/**
	 * Null until a batch callback stores its flag, and set back to null before the next batch so
	 * the wait cannot see the earlier result.
	 */
	final Boolean[] done = { null };

	@Test
	public void modelRoundTripsAndSysConfigAnswersDefault()
	{
		Launch.start(null);
		// A separate instance for the same key then has to read the 42 back through the engine.
		new IgoModel<Integer>("map.zoom", 0).set(42);
		IgoModel<Integer> read = new IgoModel<Integer>("map.zoom", 0);
		Result<Integer> setting = new Result<Integer>(null);
		AndroidGo go = AndroidGo.getInstance();
		go.startBatch((query, success) -> done[0] = success);
		read.get();
		// The key is absent, so the answer is the default 7 passed here.
		go.getSysConfig().getInt("map", "no_such_key", setting, 7);
		go.endBatch();
		assertTrue(Launch.runUntil(() -> done[0] != null, 5000));
		assertTrue(done[0]);
		assertEquals(42, (int) read.getValue());
		assertFalse(read.isDirty());
		assertEquals(7, (int) setting.value);

		// a query the engine leaves unanswered keeps its model dirty; a long setting without default
		IgoModel<Integer> unanswered = new IgoModel<Integer>("map.no_such_model", 0);
		Result<Long> big = new Result<Long>(5L);
		done[0] = null;
		go.startBatch((query, success) -> done[0] = success);
		unanswered.get();
		// No default is passed, so the Result keeps its starting 5 when the key is absent.
		go.getSysConfig().getLong("map", "no_such_long", big);
		go.endBatch();
		assertTrue(Launch.runUntil(() -> done[0] != null, 5000));
		assertTrue(unanswered.isDirty());
		assertEquals(5L, (long) big.value);
	}

	@Test
	public void taskThatCannotBeSentFailsItsBatch()
	{
		AndroidGo go = AndroidGo.getInstance();
		go.startBatch((query, success) -> done[0] = success);
		// no default given and none held: null cannot be sent
		go.getSysConfig().getString("android", "no_such_key", new Result<String>(null));
		go.endBatch();
		// Runs the queued work explicitly. The string task has no value to send, so the callback
		// gets false.
		go.process();
		assertTrue(Launch.runUntil(() -> done[0] != null, 5000));
		assertEquals(Boolean.FALSE, done[0]);
	}
}
