/*
 * Wraps a String only to select TYP_CSTRING on the wire; toString returns the text unchanged.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * Text that the engine takes as a plain C string rather than as its own string type. Only the
 * type byte tells the two apart; both travel as UTF-8.
 */
public class CString
{
	private final String mText;

	public CString(String text)
	{
		mText=text;
	}

	@Override
	public String toString()
	{
		return mText;
	}
}
