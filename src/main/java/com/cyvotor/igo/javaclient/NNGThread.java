package com.cyvotor.igo.javaclient;

import android.os.Process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

//
// Daemon thread that runs a native callback with the priority requested by the engine
//
public final class NNGThread extends Thread
{
	private final static String logname = "NNGThread";
	/**
	 * The thread is a daemon, so it does not keep the process alive. The VM may ignore stack_size.
	 */
	public NNGThread(long stack_size)
	{
		super(null, null, "iGO daemon", stack_size);
		setDaemon(true);
	}

	static Map<Long,Integer> framePointers = new HashMap<Long,Integer>();
	
	static public long [] GetFramePointers()
	{
		synchronized (framePointers)
		{	
			int threadsEnumerated = 0;
			Thread[] threads;
			int arraySize = Thread.activeCount()+1;
			while ( true )
			{
				// Doubling until enumerate() returns less than the array size guarantees no thread
				// was cut off. For example, 10 active threads start with 22 slots.
				arraySize *= 2;
				threads = new Thread[arraySize];
				threadsEnumerated = Thread.enumerate(threads);
				if ( threadsEnumerated < arraySize )
					break;
			}
			Set<Long> ids = new HashSet<Long>(threadsEnumerated); 
			for ( int i = threadsEnumerated; i-- > 0; )
			{
				ids.add(threads[i].getId());
			}
			
			// The result is flat pairs: thread id, then frame pointer. Entries with fp 0 or for
			// threads no longer alive are left out, and this method does not remove them.
			Vector<Long> res = new Vector<Long>(threadsEnumerated*2);
			for (Long id: framePointers.keySet())
			{
				final Integer fp = framePointers.get(id);
				if (ids.contains(id))
				{
					if (fp!=0)
					{
						res.add(id);
						res.add((long)fp);
						Application.D4(logname,String.format("GetFramePointers: threadid = %d fp = 0x%08x",id,fp));
					}
				}
				else
				{
					if (fp!=0)
						Application.D2(logname,String.format("Saved fp = 0x%08x "+" for nonexistent thread %d",fp,id));
				}
			}
			
			long[] resl = new long[res.size()];
			for (int i=resl.length;i-->0;)
				resl[i]=res.get(i);
			return resl;
		}
	}
	
	static public void SaveFramePointer(int fp)
	{
		synchronized (framePointers)
		{
			// One entry per thread; a later call from the same thread overwrites it.
			framePointers.put(getCurrentThreadId(),fp);
		}
	}
	
	static public long getCurrentThreadId()
	{
		return currentThread().getId();
	}
	
	private int mCallback = 0;
	private volatile int mTid = -1;
	private volatile int mPriority = Process.THREAD_PRIORITY_DEFAULT;
	private volatile boolean mRunningCallback = false;

	@Override
	public void run()
	{
		// 0 and -1 mean no callback, and the thread ends at once.
		if (mCallback != 0 && mCallback != -1)
		{
			// This is needed to have the callback running before setThreadPriority() is called for it
			// from native code.
			mTid = Process.myTid();
			mRunningCallback = true;
			setThreadPriority(mPriority);
			NNG.callFunctor( mCallback );
			mRunningCallback = false;
		}
	}

	// called from run() *before* invoking a callback to avoid possible race
	// condition which occurs when the callback is *already* running
	// when Native (engine) decides to change the priority of thread
	public void setThreadPriority(int pri)
	{
		mPriority = pri;
		final String s = "setThreadPriority: th=" + getId() + " pri=" + pri;
		// Before the callback starts, the value is only stored; run() applies it.
		if (mRunningCallback)
		{
			Application.D5(logname, s);
			Process.setThreadPriority(mTid, pri);
		}
		else
		{
			Application.D5(logname, s + " delayed");
		}
	}

	public void start(int cb)
	{
		mCallback = cb;
		super.start();
	}
}
