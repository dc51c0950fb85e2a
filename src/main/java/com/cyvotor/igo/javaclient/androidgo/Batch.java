/*
 * Counts outstanding tasks under the object's lock. The callback fires from whichever of close or
 * the last taskCompleted comes second.
 */
package com.cyvotor.igo.javaclient.androidgo;

/**
 * Groups the actions queued between AndroidGo.startBatch and endBatch. Each of them reports once
 * through taskCompleted (the engine does it for the calls it receives); when the batch is closed
 * and no task is pending, its IActionSucceeded is called once, with success only if every task
 * succeeded. A batch has no query of its own, so the name passed is null.
 */
public class Batch
{
	private final AndroidGo.IActionSucceeded mOnDone;
	private int mPending=0;
	private boolean mClosed=false;
	/**
	 * Once one task fails, the whole batch stays failed.
	 */
	private boolean mSucceeded=true;
	/**
	 * Stops a second report when close and the last completion both reach reportIfDone.
	 */
	private boolean mReported=false;

	Batch(AndroidGo.IActionSucceeded onDone)
	{
		mOnDone=onDone;
	}

	synchronized void addTask()
	{
		++mPending;
	}

	/**
	 * A completion beyond the tasks added is ignored rather than counted ahead.
	 */
	public void taskCompleted(boolean success)
	{
		synchronized (this)
		{
			if (!success)
				mSucceeded=false;
			if (mPending>0)
				--mPending;
		}
		reportIfDone();
	}

	void close()
	{
		synchronized (this)
		{
			mClosed=true;
		}
		reportIfDone();
	}

	/**
	 * The callback runs outside the lock, on the thread that finished the batch.
	 */
	private void reportIfDone()
	{
		boolean succeeded;
		synchronized (this)
		{
			// Example: two tasks are added and both complete before close. mPending is 0 but
			// mClosed is false, so nothing fires until close calls here.
			if (!mClosed || mPending>0 || mReported)
				return;
			mReported=true;
			succeeded=mSucceeded;
		}
		if (mOnDone!=null)
			mOnDone.actionSucceeded(null,succeeded);
	}
}
