/*
 * Holds three pieces of shared state: the functor map and the action queue, each locked on itself,
 * and a per-thread open batch. Java-to-engine calls are encoded to bytes when they are queued, so
 * later changes to the argument objects do not affect what is sent. The batch open at that moment
 * is handed on to NNG.callIgo. Engine-to-Java calls look up the functor, read and convert one
 * value per method parameter, and write the result back in the same encoding.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The bridge between Java and the engine. The engine calls Java through functors registered by
 * name (NNG.onRemoteCall -> callFunctor); Java calls the engine through actions queued here, which
 * ServerRunner's status thread runs (hasActionsToProcess / process) once the engine is running.
 * Arguments and results travel as supported objects (see AndroidGoOutputStream).
 */
public class AndroidGo
{
	private static final String logname="AndroidGo";
	/**
	 * Created lazily under the class lock; destroy sets it back to null, so callers still holding
	 * the old instance keep an emptied object.
	 */
	private static AndroidGo sInstance=null;

	private final HashMap<String,GeneralFunctor> mFunctors=new HashMap<String,GeneralFunctor>();
	/**
	 * Any thread fills it through addAction, and process empties it first in, first out; every
	 * access locks the list itself.
	 */
	private final LinkedList<IAction> mActions=new LinkedList<IAction>();
	/**
	 * Per thread, so a batch holds only the actions queued by the thread that opened it.
	 */
	private final ThreadLocal<Batch> mCurrentBatch=new ThreadLocal<Batch>();

	public interface IAction
	{
		void doAction();
	}

	public interface IActionSucceeded
	{
		void actionSucceeded(String method, boolean success);
	}

	/**
	 * The ordinal is the type byte on the wire, so the order must not change.
	 */
	public enum ArgumentTypes
	{
		TYP_UNKNOWN,
		TYP_BOOL,
		TYP_INT,
		TYP_LONG,
		TYP_DOUBLE,
		TYP_STRING,
		TYP_CSTRING,
		TYP_GCOOR,
		TYP_BYTEARRAY;

		/**
		 * The checks run in order and match only these exact types, so a Short, a Float or a
		 * char[] gives TYP_UNKNOWN.
		 */
		public static ArgumentTypes getSupportedObjectType(Object o)
		{
			if (o instanceof Boolean) return TYP_BOOL;
			if (o instanceof Integer) return TYP_INT;
			if (o instanceof Long) return TYP_LONG;
			if (o instanceof Double) return TYP_DOUBLE;
			if (o instanceof String) return TYP_STRING;
			if (o instanceof CString) return TYP_CSTRING;
			if (o instanceof GCoor) return TYP_GCOOR;
			if (o instanceof byte[]) return TYP_BYTEARRAY;
			return TYP_UNKNOWN;
		}
	}

	private AndroidGo() { }

	public static synchronized AndroidGo getInstance()
	{
		if (sInstance==null)
			sInstance=new AndroidGo();
		return sInstance;
	}

	/**
	 * Drops the functors and the actions not yet run; the next getInstance starts empty.
	 */
	public static synchronized void destroy()
	{
		if (sInstance!=null)
		{
			// Cleared under the same locks the other methods use, so a running process loop finds
			// the queue empty at its next poll.
			synchronized (sInstance.mActions)
			{
				sInstance.mActions.clear();
			}
			synchronized (sInstance.mFunctors)
			{
				sInstance.mFunctors.clear();
			}
			sInstance=null;
		}
	}

	public SysConfig getSysConfig()
	{
		return SysConfig.getInstance();
	}

	/**
	 * A later registration of the same name replaces the earlier one.
	 */
	public void registerFunctor(String name, Object obj, String methodName)
	{
		Application.D4(logname,"registerFunctor: "+name+" -> "+obj.getClass().getName()+"."+methodName);
		synchronized (mFunctors)
		{
			// The entry is stored even when methodName matches nothing; that shows only when
			// callFunctor asks for the parameter types.
			mFunctors.put(name,new GeneralFunctor(name,obj,methodName));
		}
	}

	/**
	 * Reads one supported object per parameter of the functor's method, converts each to the
	 * parameter's type and invokes the method. The result is returned as is when it is already a
	 * region, an OutArgs is written value by value, null (void) as nothing, anything else as one
	 * supported object. An unknown name, missing or unconvertible arguments and an unsupported
	 * result give null; a method that throws gives nothing (GeneralFunctor logs it).
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion callFunctor(String name, InputStream argStream)
	{
		GeneralFunctor functor;
		synchronized (mFunctors)
		{
			// Only the lookup is locked and the call runs outside the lock, so a functor may
			// itself register functors.
			functor=mFunctors.get(name);
		}
		if (functor==null)
		{
			Application.D2(logname,"callFunctor: no functor registered as "+name);
			return null;
		}

		Object[] args;
		try
		{
			// Throws NullPointerException when no method matched the registered name.
			Class<?>[] types=functor.getParameterTypes();
			args=new Object[types.length];
			AndroidGoInputStream in=new AndroidGoInputStream(argStream);
			// Arguments are read in parameter order; a stream with too few values throws while
			// being read, and that is caught below.
			for (int i=0;i<types.length;++i)
				args[i]=convert(in.readSupportedObject().value,types[i]);
		}
		catch (Exception e)
		{
			Application.D1(logname,"callFunctor "+name+": arguments missing or not usable",e);
			return null;
		}

		Application.D5(logname,"callFunctor: "+name);
		Object ret=functor.call(args);
		// A region result skips encoding because the functor has already written the reply bytes.
		if (ret instanceof ByteArrayOutputStreamDirect.ByteArrayRegion)
			return (ByteArrayOutputStreamDirect.ByteArrayRegion)ret;

		ByteArrayOutputStreamDirect bos=new ByteArrayOutputStreamDirect();
		AndroidGoOutputStream out=new AndroidGoOutputStream(bos);
		try
		{
			// An OutArgs with no values and a null result both return an empty buffer, which is
			// not the same as the null returned on errors.
			if (ret instanceof OutArgs)
			{
				for (Object value:((OutArgs)ret).mValues)
					out.writeSupportedObject(value);
			}
			else if (ret!=null)
			{
				out.writeSupportedObject(ret);
			}
		}
		catch (IOException e)
		{
			Application.D1(logname,"callFunctor "+name+": result not sent",e);
			return null;
		}
		return bos.getBuffer();
	}

	/**
	 * int and long convert into each other (long narrows as a cast does), String and CString
	 * into each other; any other value must already be of the parameter's type.
	 */
	private static Object convert(Object value, Class<?> type)
	{
		// Example: a Long of 5000000000 passed to an int parameter becomes 705032704, keeping only
		// the low 32 bits.
		if (type==int.class || type==Integer.class)
		{
			if (value instanceof Integer || value instanceof Long)
				return ((Number)value).intValue();
		}
		else if (type==long.class || type==Long.class)
		{
			if (value instanceof Integer || value instanceof Long)
				return ((Number)value).longValue();
		}
		else if (type==String.class)
		{
			if (value instanceof String || value instanceof CString)
				return value.toString();
		}
		else if (type==CString.class)
		{
			if (value instanceof String)
				return new CString((String)value);
			if (value instanceof CString)
				return value;
		}
		else
		{
			// Values arrive boxed, so boolean and double parameters are checked against their
			// wrappers; any other primitive type, such as float, never matches and ends in the
			// exception below.
			Class<?> boxed=type==boolean.class?Boolean.class:type==double.class?Double.class:type;
			if (boxed.isInstance(value))
				return value;
		}
		// A null value also reaches this line and ends in NullPointerException; callFunctor
		// catches both alike.
		throw new IllegalArgumentException("Cannot pass "+value.getClass().getName()+" as "+type.getName());
	}

	/**
	 * Serializes the arguments now and queues the call. When an argument cannot be sent nothing is
	 * queued and action hears of the failure at once.
	 */
	public void callIgo(String query, IActionSucceeded action, Object... args)
	{
		// Encoding happens on the caller's thread, so the queued action carries only bytes and no
		// references to the argument objects.
		ByteArrayOutputStreamDirect bos=new ByteArrayOutputStreamDirect();
		AndroidGoOutputStream out=new AndroidGoOutputStream(bos);
		try
		{
			for (Object arg:args)
				out.writeSupportedObject(arg);
		}
		catch (IOException e)
		{
			Application.D1(logname,"callIgo "+query+" not sent",e);
			if (action!=null)
				action.actionSucceeded(query,false);
			return;
		}
		// The batch is captured now, because process runs on the status thread, where another
		// batch or none may be open.
		addAction(new CallIgoAction(query,action,bos.getBuffer(),getCurrentBatch()));
	}

	/**
	 * The same as callIgo for a function of the engine's UI layer, which takes queries with the
	 * "ui." prefix.
	 */
	public void callUI(String func, IActionSucceeded action, Object... args)
	{
		// Example: callUI("sc_contact_callback", ...) queues the engine query
		// "ui.sc_contact_callback".
		callIgo("ui."+func,action,args);
	}

	/**
	 * Counts the action in the calling thread's open batch and wakes the status thread.
	 */
	public void addAction(IAction action)
	{
		// The batch count goes up before the action is queued, so the count already includes it by
		// the time the status thread could run it.
		Batch batch=mCurrentBatch.get();
		if (batch!=null)
			batch.addTask();
		synchronized (mActions)
		{
			mActions.add(action);
		}
		ServerRunner.notifyStatusThread();
	}

	public boolean hasActionsToProcess()
	{
		synchronized (mActions)
		{
			return !mActions.isEmpty();
		}
	}

	/**
	 * Runs the queued actions in order until none is left. A failing action is logged and the
	 * rest still run.
	 */
	public void process()
	{
		while (true)
		{
			IAction action;
			synchronized (mActions)
			{
				// One action is taken per lock, so other threads can queue while an action runs,
				// and actions queued meanwhile run in this same loop.
				action=mActions.poll();
			}
			if (action==null)
				return;
			try
			{
				action.doAction();
			}
			catch (RuntimeException e)
			{
				// Only RuntimeException is caught here; an Error ends the loop and leaves the rest
				// queued for the next process call.
				Application.D1(logname,"action failed",e);
			}
		}
	}

	/**
	 * Actions this thread queues until endBatch belong to the batch; onDone hears once all of them
	 * have completed.
	 */
	public void startBatch(IActionSucceeded onDone)
	{
		// The replaced batch is dropped from this thread without close being called.
		if (mCurrentBatch.get()!=null)
			Application.D2(logname,"startBatch: the open batch is replaced");
		mCurrentBatch.set(new Batch(onDone));
	}

	public Batch getCurrentBatch()
	{
		return mCurrentBatch.get();
	}

	public void endBatch()
	{
		Batch batch=mCurrentBatch.get();
		// Removed first, so this thread has no open batch even if close throws.
		mCurrentBatch.remove();
		if (batch!=null)
			batch.close();
	}

	/**
	 * One queued NNG.callIgo; the engine reports to action and batch itself, so only a refused
	 * call is reported here.
	 */
	private static class CallIgoAction implements IAction
	{
		private final String mQuery;
		private final IActionSucceeded mAction;
		private final ByteArrayOutputStreamDirect.ByteArrayRegion mData;
		private final Batch mBatch;

		CallIgoAction(String query, IActionSucceeded action, ByteArrayOutputStreamDirect.ByteArrayRegion data, Batch batch)
		{
			mQuery=query;
			mAction=action;
			mData=data;
			mBatch=batch;
		}

		@Override
		public void doAction()
		{
			Application.D5(logname,"callIgo: "+mQuery);
			if (!NNG.callIgo(mQuery,mAction,mData.buffer,mData.size,mBatch,false,false))
			{
				Application.D2(logname,"callIgo refused: "+mQuery);
				if (mAction!=null)
					mAction.actionSucceeded(mQuery,false);
				// The refused task is counted as failed in its batch, balancing the addTask done
				// when it was queued.
				if (mBatch!=null)
					mBatch.taskCompleted(false);
			}
		}
	}
}
