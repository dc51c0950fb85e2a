/*
 * A growable in-memory byte sink like java.io.ByteArrayOutputStream, with each method synchronized
 * on the instance. getBuffer hands out the backing array and count without copying, while
 * toByteArray copies exactly count bytes.
 */
package com.cyvotor.igo.javaclient.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArrayOutputStreamDirect extends OutputStream
{
    /**
     * Bytes 0 to count-1 are valid, and the rest of the array is spare capacity.
     */
    protected byte buf[];
    protected int count;

    public ByteArrayOutputStreamDirect()
    {
        this(32);
    }

    public ByteArrayOutputStreamDirect(int size)
    {
        if (size < 0)
        {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        buf = new byte[size];
    }

    private final static byte[] copyOf(byte[] original, int newLength)
    {
        byte[] result = new byte[newLength];
        System.arraycopy(original, 0, result, 0, Math.min(original.length, newLength));
        return result;
    }

    /**
     * Shares the live array. A later write that grows the stream switches to a new array that the
     * region no longer sees, and reset() lets new writes overwrite bytes the region still points
     * at.
     */
    public static class ByteArrayRegion
    {
        public ByteArrayRegion(byte[] b, int s)
        {
            buffer = b;
            size = s;
        }

        public byte[] buffer;

        public int size;
    };

    /**
     * Closing a ByteArrayOutputStream has no effect. The methods in this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     * 
     * @throws IOException
     */
    public void close() throws IOException
    {
    }

    public synchronized ByteArrayRegion getBuffer()
    {
        return new ByteArrayRegion(buf, count);
    }

    public synchronized void reset()
    {
        count = 0;
    }

    public synchronized int size()
    {
        return count;
    }

    public synchronized byte[] toByteArray()
    {
        return copyOf(buf, count);
    }

    /**
     * Decodes with the platform default charset.
     */
    public synchronized String toString()
    {
        return new String(buf, 0, count);
    }

    public synchronized String toString(String enc) throws UnsupportedEncodingException
    {
        return new String(buf, 0, count, enc);
    }

    public synchronized void write(int b)
    {
        int newcount = count + 1;
        if (newcount > buf.length)
        {
            // Grows to twice the old length or to the needed size, whichever is larger. A 32-byte
            // array holding 30 bytes that takes one more byte keeps its size, while writing 5
            // bytes gives newcount 35 and a new 64-byte array. With an initial size of 0, doubling
            // gives 0, so newcount is used.
            buf = copyOf(buf, Math.max(buf.length << 1, newcount));
        }
        buf[count] = (byte) b;
        count = newcount;
    }

    public synchronized void write(byte b[], int off, int len)
    {
        // The last test catches off + len overflowing int.
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return;
        }
        int newcount = count + len;
        if (newcount > buf.length)
        {
            buf = copyOf(buf, Math.max(buf.length << 1, newcount));
        }
        System.arraycopy(b, off, buf, count, len);
        count = newcount;
    }

    public synchronized void writeTo(OutputStream out) throws IOException
    {
        out.write(buf, 0, count);
    }
}
