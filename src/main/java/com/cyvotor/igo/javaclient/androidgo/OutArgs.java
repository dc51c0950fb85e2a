/*
 * Keeps the varargs array itself, so a caller passing an existing array shares it with this
 * object.
 */
package com.cyvotor.igo.javaclient.androidgo;

/**
 * Several results of one functor; AndroidGo.callFunctor writes them in order, each as one
 * supported object.
 */
public class OutArgs
{
	final Object[] mValues;

	public OutArgs(Object... values)
	{
		mValues=values;
	}
}
