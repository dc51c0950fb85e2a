/*
 * Reads system configuration settings asynchronously. Each getter queues an action on AndroidGo
 * for the current batch. When the action runs, it encodes a default value and passes it to NNG
 * with the group, the key and the caller's Result holder. setResult later writes the decoded
 * answer into that holder. Overloads that take a default store it in the holder first, so the
 * holder has a value before any reply. The other overloads send whatever the holder already
 * contains as the default.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SysConfig {
	private static	SysConfig sSysConfig=null;
	private SysConfig() { }
	/**
	 * Lazily creates one shared instance on the first call.
	 */
	static SysConfig getInstance()
	{
		if (sSysConfig==null)
			sSysConfig=new SysConfig();
		
		return sSysConfig;
	}
	private void getSetting(String groupname, String key, Result<?> result,Object _default)
	{
		AndroidGo ag=AndroidGo.getInstance();
		ag.addAction(new GetSettingAction(groupname,key,result,_default,ag.getCurrentBatch()));
	}
	
	/**
	 * When decoding throws an IOException, ret stays null and the holder keeps whatever default it
	 * already held.
	 */
	public static void setResult(Result result, byte[] data)
	{
		AndroidGoObject ret=null;
		ByteArrayInputStream bais=new ByteArrayInputStream(data);
		AndroidGoInputStream		in=new AndroidGoInputStream(bais);
		try
		{
			ret=in.readSupportedObject();
		}
		catch	(IOException e)
		{
			Application.D1("SysConfig","WARNING: GetSysconfig encountered an exception, while setting result.",e);
		}
		
		if (ret!=null)
			result.value=ret.value;
	}
	
	public void getBool(String groupname, String key, Result<Boolean> result)
	{
		getSetting(groupname,key,result,result.value);
	}
	
	public void getBool(String groupname, String key, Result<Boolean> result,boolean _default)
	{
		result.value=_default;
		getSetting(groupname,key,result,_default);
	}
	
	public void getInt(String groupname, String key, Result<Integer> result)
	{
		getSetting(groupname,key,result,result.value);
	}
	
	public void getInt(String groupname, String key, Result<Integer> result,int _default)
	{
		result.value=_default;
		getSetting(groupname,key,result,_default);
	}
	
	public void getLong(String groupname, String key, Result<Long> result)
	{
		getSetting(groupname,key,result,result.value);
	}
	
	public void getLong(String groupname, String key, Result<Long> result, long _default)
	{
		result.value = _default;
		getSetting(groupname,key,result,_default);
	}

	public void getString(String groupname, String key, Result<String> result)
	{
		getSetting(groupname,key,result,result.value);
	}
	
	public void getString(String groupname, String key, Result<String> result,String _default)
	{
		result.value=_default;
		getSetting(groupname,key,result,_default);
	}
	
	class GetSettingAction implements AndroidGo.IAction
	{
		private String mGroupName;
		private String mKey;
		private Result<?> mResult;
		private Object	mDefVal;
		private Batch mBatch;
		
		public GetSettingAction(String groupname, String key, Result<?> result, Object _default,Batch b)
		{
			mGroupName=groupname;
			mKey=key;
			mResult=result;
			mDefVal=_default;
			mBatch=b;
		}
		
		@Override
		public void doAction()
		{
			ByteArrayOutputStreamDirect abbos=new ByteArrayOutputStreamDirect();
			AndroidGoOutputStream out=new AndroidGoOutputStream(abbos);
			try
			{
				out.writeSupportedObject(mDefVal);
				// Flushes before the buffer is read, so every encoded byte has reached the
				// underlying byte stream.
				out.flush();
				ByteArrayOutputStreamDirect.ByteArrayRegion region=abbos.getBuffer();
				NNG.getSettingFromSysConfig(mGroupName,mKey,region.buffer,region.size,mResult,mBatch);
				out.close();
			}
			catch	(IOException e)
			{
				Application.D1(this.getClass().toString(),"WARNING: GetSysconfig encountered an exception",e);
				// NNG was never called on this path, so the batch, if there is one, is told here
				// that the task finished without success.
				if (mBatch!=null)
					mBatch.taskCompleted(false);
			}
		}
		
	}
}
