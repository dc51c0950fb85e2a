/*
 * Decodes the engine's tagged values from a byte stream. readSupportedObject reads one type byte,
 * maps it to an ArgumentTypes constant by ordinal, and reads the value in the layout
 * AndroidGoOutputStream uses. It returns both wrapped in an AndroidGoObject. Reordering
 * ArgumentTypes changes which byte means which type on both sides.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what AndroidGoOutputStream writes: a type byte, then the value. Running out of bytes
 * throws EOFException.
 */
public class AndroidGoInputStream extends DataInputStream
{
	public AndroidGoInputStream(InputStream in)
	{
		super(in);
	}

	public String readUtf8() throws IOException
	{
		// The length counts UTF-8 bytes, not chars. An empty text is a zero length with no bytes
		// after it.
		byte[] bytes=new byte[readInt()];
		readFully(bytes);
		return new String(bytes,StandardCharsets.UTF_8);
	}

	/**
	 * An unknown type byte throws IOException, because the length of what follows cannot be known.
	 */
	public AndroidGoObject readSupportedObject() throws IOException
	{
		int ordinal=readUnsignedByte();
		AndroidGo.ArgumentTypes[] types=AndroidGo.ArgumentTypes.values();
		// readUnsignedByte gives 0..255, so a byte past the last constant falls back to
		// TYP_UNKNOWN and lands in the default branch.
		AndroidGo.ArgumentTypes type=ordinal<types.length?types[ordinal]:AndroidGo.ArgumentTypes.TYP_UNKNOWN;
		Object value;
		switch (type)
		{
		case TYP_BOOL:		value=readBoolean();break;
		case TYP_INT:		value=readInt();break;
		case TYP_LONG:		value=readLong();break;
		case TYP_DOUBLE:	value=readDouble();break;
		case TYP_STRING:	value=readUtf8();break;
		case TYP_CSTRING:	value=new CString(readUtf8());break;
		// GCoor reads its own fields from this stream.
		case TYP_GCOOR:		value=new GCoor(this);break;
		case TYP_BYTEARRAY:
			byte[] bytes=new byte[readInt()];
			readFully(bytes);
			value=bytes;
			break;
		default:
			throw new IOException("Unsupported argument type byte: "+ordinal);
		}
		return new AndroidGoObject(type,value);
	}
}
