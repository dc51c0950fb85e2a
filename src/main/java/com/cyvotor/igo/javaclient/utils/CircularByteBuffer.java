/*
 * Adds only a locked read of the inherited outputStreamClosed field; everything else is the
 * library buffer of the given size.
 */
package com.cyvotor.igo.javaclient.utils;

/**
 * Ostermiller's buffer plus isOutputClosed(), which tells whether the writing side has been
 * closed (AntHttpUtility refuses more request data then).
 */
public class CircularByteBuffer extends com.Ostermiller.util.CircularByteBuffer {

	public CircularByteBuffer(int size) {
		super(size);
	}

	/**
	 * The output stream's close sets the flag under this buffer's lock, so it is read under the
	 * same lock.
	 */
	public synchronized boolean isOutputClosed() {
		return outputStreamClosed;
	}
}
