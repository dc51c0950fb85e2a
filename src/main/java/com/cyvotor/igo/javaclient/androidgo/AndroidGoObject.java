/*
 * Immutable pair of a decoded value and its tag; the value's class follows the tag, e.g. Integer
 * for TYP_INT.
 */
package com.cyvotor.igo.javaclient.androidgo;

/**
 * One value read from the engine, with the type byte it came with.
 */
public class AndroidGoObject
{
	public final AndroidGo.ArgumentTypes type;
	public final Object value;

	public AndroidGoObject(AndroidGo.ArgumentTypes type, Object value)
	{
		this.type=type;
		this.value=value;
	}
}
