/*
 * Everything goes through readInputStream, which copies a stream into memory. readText adds
 * closing and UTF-8 decoding, and the readFile variants pick the source.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small file and stream helpers. Text is read as UTF-8.
 */
public final class StreamUtility {

	private StreamUtility() {
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public static String readFile(String path) throws IOException {
		// If the file cannot be opened, the constructor throws before readText, so nothing is left
		// to close.
		return readText(new FileInputStream(path));
	}

	public static String readFile(Context context, int rawId) throws IOException {
		// rawId names a resource under the app's res/raw.
		return readText(context.getResources().openRawResource(rawId));
	}

	/** reads in to its end and closes it */
	private static String readText(InputStream in) throws IOException {
		try {
			return new String(readInputStream(in, 4096), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end, bufsize bytes at a time. The stream is not closed.
	 */
	public static byte[] readInputStream(InputStream in, int bufsize) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(bufsize);
		final byte[] buf = new byte[bufsize];
		// read returns -1 at the end. Example: 10000 bytes with bufsize 4096 typically take reads
		// of 4096, 4096 and 1808, then -1.
		for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * True when both streams hold the same bytes to their ends. The streams are not closed.
	 */
	public static boolean compareFiles(InputStream in1, InputStream in2) throws IOException {
		// Both streams are read completely, even when their first bytes already differ.
		final byte[] b1 = readInputStream(in1, 4096);
		final byte[] b2 = readInputStream(in2, 4096);
		return java.util.Arrays.equals(b1, b2);
	}
}
