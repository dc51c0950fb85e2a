/*
 * Holds a locally cached value of a named iGO model and counts the requests still in flight for
 * it. get and set each raise the counter and queue an action on the shared AndroidGo instance,
 * tagged with the current batch. When the action runs, it hands the model name and encoded data to
 * NNG. The reply comes back through setValue, which decodes the value and lowers the counter.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** 
 * Represents a model exposed by iGO.
 * Queries and updates are queued as actions on AndroidGo; the dirty counter
 * tracks how many of those operations are still pending.
 */
public class IgoModel<T> 
{
	/**
	 * Sentinel meaning no operation was ever queued; because it is nonzero, isDirty reports true
	 * for a fresh model.
	 */
	private static int 	UNITIALIZED			= Integer.MIN_VALUE;
	private static final String logname="IgoModel";

	String mName;
	T mValue;
	int mDirtyCount;	
	
	public IgoModel(String modelName, T o)
	{
		mName=modelName;
		mDirtyCount=UNITIALIZED;
		mValue=o;
	}
	
	private void addDirtyOperation()
	{
		// The first operation replaces the sentinel with 1 rather than incrementing it, so the
		// count starts from one pending operation.
		if (mDirtyCount==UNITIALIZED)
			mDirtyCount=1;
		else
			++mDirtyCount;
	}
	
	private void dirtyOperationFinished ()
	{
		// Never drops below zero, so an extra finish signal, or one arriving while the counter is
		// still at the sentinel, leaves it unchanged.
		if (mDirtyCount>0)
			--mDirtyCount;
	}
	
	public void get()
	{
		addDirtyOperation();
		AndroidGo ag=AndroidGo.getInstance();
		ag.addAction(new ModelQueryAction(ag.getCurrentBatch()));
	}
	
	public T getValue()
	{
		return mValue;
	}
	
	public boolean isDirty()
	{
		return mDirtyCount!=0;
	}
	
	public void set(T value)
	{
		addDirtyOperation();
		// optimistic behaviour....
		mValue=value;
		
		AndroidGo ag=AndroidGo.getInstance();
		ag.addAction(new ModelSetAction(value,ag.getCurrentBatch()));
	}
	
	/**
	 * Receives an encoded reply; the decoded object replaces the cached value, and the pending
	 * count is lowered in finally whether decoding worked or not.
	 */
	void setValue(byte[] buffer)
	{
		Application.D3(logname,"setValue called");
		
		ByteArrayInputStream bais=new ByteArrayInputStream(buffer);
		AndroidGoInputStream in=new AndroidGoInputStream(bais);
		try
		{
			// The cast is unchecked and erased, so a decoded value of another type is stored here
			// without any error.
			@SuppressWarnings("unchecked")
			T value=(T)in.readSupportedObject().value;
			mValue=value;
		}
		catch (Exception e)
		{
			Application.D2(logname, "setValue wasn't a success...",e);
		}
		finally
		{
			Application.D3(logname,"received value: "+mValue.toString());
			dirtyOperationFinished();
			try
			{
				in.close();
			}
			catch (IOException e) 	{ }
		}
	}
	
	class ModelSetAction implements AndroidGo.IAction
	{
		private T mNewValue;
		private Batch mBatch;
		
		public ModelSetAction(T newValue, Batch b)
		{
			mNewValue=newValue;
			mBatch=b;
		}
		
		@Override
		public void doAction()
		{
			ByteArrayOutputStreamDirect baos=new ByteArrayOutputStreamDirect();
			AndroidGoOutputStream out=new AndroidGoOutputStream(baos);
			try
			{
				out.writeSupportedObject(mNewValue);
				ByteArrayOutputStreamDirect.ByteArrayRegion buf=baos.getBuffer();
				// Only the first size bytes of the region's backing buffer hold the encoded value,
				// so the size is passed alongside it.
				NNG.setModelValue(IgoModel.this,IgoModel.this.mName,buf.buffer,buf.size,mBatch);
			}
			catch (Exception e)
			{
				// iGO never got the value: this operation is over, and it failed
				dirtyOperationFinished();
				if (mBatch!=null)
					mBatch.taskCompleted(false);
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (IOException e) 	{ }
			}
		}		
	}
		
	class ModelQueryAction implements AndroidGo.IAction
	{
		private Batch mBatch;
		
		public ModelQueryAction(Batch b)
		{
			mBatch=b;
		}
		
		@Override
		public void doAction()
		{
			try
			{
				// The wire type comes from the current cached value, which is why the constructor
				// takes an initial object.
				AndroidGo.ArgumentTypes type=AndroidGo.ArgumentTypes.getSupportedObjectType(IgoModel.this.mValue);
				if (type!=AndroidGo.ArgumentTypes.TYP_UNKNOWN)
				{
					Application.D3(logname,String.format("Querying model: '%s', of type %s",IgoModel.this.mName,type.toString()));
					// The enum ordinal of that type travels as a one-byte code together with the
					// model name.
					NNG.queryModelValue(IgoModel.this,IgoModel.this.mName,(byte)type.ordinal(),mBatch);
				}
				else 
				{
					Application.D2(logname,String.format("Querying model: '%s'. Type '%s' isn't supported !",IgoModel.this.mName,IgoModel.this.mValue.getClass().toString()));
					// no query was issued, so no value will arrive to finish it
					dirtyOperationFinished();
				}
			}
			catch (Exception e)
			{
				Application.D1(logname, "Fuck, while performing doAction !", e);
				dirtyOperationFinished();
			}
		}
	}
}
