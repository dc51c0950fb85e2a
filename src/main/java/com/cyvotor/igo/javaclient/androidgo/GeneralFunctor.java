/*
 * Wraps one public method of a given object, found by name through reflection, so that it can be
 * invoked later with any argument list. The first public method with a matching name is kept, so
 * among overloads the one picked depends on the order getMethods returns them. Lookup and
 * invocation errors are logged instead of thrown.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;

import java.lang.reflect.Method;

public final class GeneralFunctor {
	private static final String 	logname="GeneralFunctor";
	
    private Object mObj; 
	private Method mFunction;
	private String mName;
	
	public GeneralFunctor(String name, Object o, String functionName)
	{
		mFunction=null;
		mName=name;
		mObj=o;
	    
	    Class c=o.getClass();	    
	    try
	    {
	    	Method[] methList=c.getMethods();
	    	for (Method m: methList)
	    	{
	    		if (m.getName().equals(functionName))
	    		{
	    			mFunction=m;
	    			// invoke refuses a public method of a package-private class (Sound) unless
	    			// access checks are off.
	    			mFunction.setAccessible(true);
	    			break;
	    		}
	    	}
	    	if (mFunction==null)
	    	{
	    		Application.D1(logname,"Cannot find method: "+functionName,null);
	    	}
	    }
	    catch (Exception x)
	    {
	    	Application.D1(logname,"", x);
	    }
	}
	
	/**
	 * Returns the method's result, or null when no method was found or invoke threw; a void method
	 * also yields null.
	 */
	public Object call(Object...args)
	{
		Object ret=null;
		if (mFunction!=null)
		{
			try
			{
				ret=mFunction.invoke(mObj, args);
			}
			catch (Exception e)
			{
				Application.D2(logname, "Error invoking method: "+mFunction.getName());
				for (Object o:args)
					Application.D2(logname, "Args: "+o);
				
				Application.D1(logname,""+mFunction,e);
			}				
		}
		return ret;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public Class<?>[] getParameterTypes()
	{
		return mFunction.getParameterTypes();
	}
}
