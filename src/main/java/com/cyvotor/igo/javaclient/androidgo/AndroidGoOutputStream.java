/*
 * Encoding half of the engine's wire format. writeSupportedObject takes the tag from
 * ArgumentTypes.getSupportedObjectType and writes the value in the branch for that tag.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes values the way the engine reads them: a supported object is its type byte (the
 * ArgumentTypes ordinal) followed by the value, big-endian as DataOutputStream writes it. Texts and
 * byte arrays carry their length first. AndroidGoInputStream reads the same layout back.
 */
public class AndroidGoOutputStream extends DataOutputStream
{
	public AndroidGoOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Length in bytes as an int, then the UTF-8 bytes, with no terminator.
	 */
	public void writeUtf8(String text) throws IOException
	{
		// The length counts encoded bytes, not chars: "é" is one char but two UTF-8 bytes, so 2 is
		// written.
		byte[] bytes=text.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes);
	}

	/**
	 * Throws IOException for null and for any type ArgumentTypes does not list, before writing
	 * anything.
	 */
	public void writeSupportedObject(Object o) throws IOException
	{
		AndroidGo.ArgumentTypes type=AndroidGo.ArgumentTypes.getSupportedObjectType(o);
		if (type==AndroidGo.ArgumentTypes.TYP_UNKNOWN)
			throw new IOException("Unsupported argument type: "+(o==null?"null":o.getClass().getName()));

		// writeByte keeps the low 8 bits of the ordinal, which the reader's readUnsignedByte turns
		// back into the same number.
		writeByte(type.ordinal());
		switch (type)
		{
		case TYP_BOOL:		writeBoolean((Boolean)o);break;
		case TYP_INT:		writeInt((Integer)o);break;
		case TYP_LONG:		writeLong((Long)o);break;
		case TYP_DOUBLE:	writeDouble((Double)o);break;
		case TYP_STRING:	writeUtf8((String)o);break;
		// toString returns the wrapped text, so a CString goes out byte for byte like a String;
		// only the tag byte differs.
		case TYP_CSTRING:	writeUtf8(o.toString());break;
		case TYP_GCOOR:		((GCoor)o).writeOut(this);break;
		// Uses the same length-then-bytes framing as writeUtf8, with no encoding step.
		case TYP_BYTEARRAY:
			byte[] bytes=(byte[])o;
			writeInt(bytes.length);
			write(bytes);
			break;
		default: break;
		}
	}
}
