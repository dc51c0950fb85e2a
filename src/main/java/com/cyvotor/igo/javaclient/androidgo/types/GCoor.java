/*
 * Stores a latitude/longitude pair as doubles and converts it to and from 32-bit integers scaled
 * by 2^23. A stream holds latitude then longitude, while the packed long form holds longitude in
 * its upper half. Both fields default to 250, an out-of-range sentinel that isValid tests for.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import com.cyvotor.igo.javaclient.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A geographic coordinate in degrees; serialized as fixed point with 23 fractional bits
public class GCoor
{
	public double latitude = INVALID;
	public double longitude = INVALID;

	private static final int FIX_POINT_PRECISION = 23;
	public static final double INVALID = 250;

	public GCoor ()
	{
	}

	public GCoor (double lat, double lng)
	{
		latitude = lat;
		longitude = lng;
	}

	public GCoor (long coor)
	{
		// The arithmetic shift keeps the sign of the upper half; for example, packed
		// 0x0080000001000000 gives longitude 2^23/2^23 = 1.0 and latitude 2^24/2^23 = 2.0.
		longitude = coor >> 32;
		longitude /= (1 << FIX_POINT_PRECISION);

		// The int cast keeps the low 32 bits as a signed value, so negative latitudes decode with
		// their sign.
		latitude = (int) (coor & 0xffffffff);
		latitude /= (1 << FIX_POINT_PRECISION);
	}

	public GCoor (DataInputStream in)
	{
		try
		{
			latitude = in.readInt();
			longitude = in.readInt();
			latitude /= (1 << FIX_POINT_PRECISION);
			longitude /= (1 << FIX_POINT_PRECISION);
		}
		catch (Exception e)
		{
			Application.D1("Gcoor", "load from inputstream failure", e);
			latitude = INVALID;
			longitude = INVALID;
		}
	}

	public static GCoor createFromString (String lat, String lng)
	{
		GCoor gcoor = new GCoor();
		try
		{
			gcoor.latitude = Double.parseDouble(lat);
			gcoor.longitude = Double.parseDouble(lng);
		}
		catch (NumberFormatException e)
		{
			gcoor.latitude = GCoor.INVALID;
			gcoor.longitude = GCoor.INVALID;
		}
		return gcoor;
	}

	public boolean isValid ()
	{
		return latitude != INVALID && longitude != INVALID;
	}

	@Override
	public String toString ()
	{
		return String.format("lat: %f, lon: %f", latitude, longitude);
	}

	public void writeOut (DataOutputStream out) throws IOException
	{
		// Scaling by 2^23 and casting truncates toward zero, so 1.5 becomes 12582912; even the
		// sentinel fits, since 250 * 2^23 = 2097152000 is below 2^31.
		out.writeInt((int) (latitude * (1 << FIX_POINT_PRECISION)));
		out.writeInt((int) (longitude * (1 << FIX_POINT_PRECISION)));
	}
}
