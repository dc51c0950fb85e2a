/*
 * Each getHttpRequest starts a thread that opens the connection and registers it in the shared set
 * unless closed. The thread sends an optional POST body, then reads the status and body. It ends
 * with one NNG.putHttpBuffer call tagged with the caller's type. close marks the object closed and
 * disconnects whatever is registered, so fetches blocked on I/O fail and report -1.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves NNG.SendHttpRequest: each request is fetched on its own thread and answered with
 * NNG.putHttpBuffer(type, body, HTTP status). A request that fails (bad URL, no connection,
 * closed) is answered with a null body and -1.
 */
public final class HttpUtility {
	private static final String logname = "HttpUtility";
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Connections in flight, so close can disconnect them. Guarded by its own monitor, which also
	 * guards mClosed.
	 */
	private final Set<HttpURLConnection> mConnections = new HashSet<HttpURLConnection>();
	private boolean mClosed = false;

	/**
	 * A POST when post is not null (its bytes are the body), a GET otherwise. The referer is sent
	 * when not empty.
	 */
	public void getHttpRequest(final String url, final byte[] post, final String referer, final int type) {
		// Returns at once; the answer arrives later from the new thread, whose name carries the
		// type for logs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(url, post, referer, type);
			}
		}, logname + "." + type).start();
	}

	private void fetch(final String url, final byte[] post, final String referer, final int type) {
		byte[] body = null;
		int status = -1;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Checking and adding under one lock means close either sees this connection or makes
			// this fetch refuse it.
			synchronized (mConnections) {
				if (mClosed) {
					throw new IOException("closed");
				}
				mConnections.add(connection);
			}
			if (referer != null && referer.length() > 0) {
				connection.setRequestProperty("Referer", referer);
			}
			if (post != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				final OutputStream os = connection.getOutputStream();
				os.write(post);
				os.close();
			}
			// getResponseCode blocks until the reply headers arrive; a disconnect from close makes
			// it throw.
			final int code = connection.getResponseCode();
			// Error replies (400 and up) come with their own body on the error stream, which may
			// be missing.
			final InputStream is = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			// A missing error stream yields an empty body, not null, so the real status still
			// reaches the engine.
			body = (is != null) ? StreamUtility.readInputStream(is, BUFFER_SIZE) : new byte[0];
			if (is != null) {
				is.close();
			}
			// Set only after the body is fully read, so any earlier failure leaves -1.
			status = code;
			Application.D5(logname, "fetched " + url + ": " + status + ", " + body.length + " bytes");
		} catch (Exception e) {
			Application.D2(logname, "fetch failed: " + url, e);
			body = null;
			status = -1;
		} finally {
			if (connection != null) {
				synchronized (mConnections) {
					// Removed on success and on failure alike, so the set holds only requests
					// still running.
					mConnections.remove(connection);
				}
				connection.disconnect();
			}
		}
		// Outside the try, so it runs once per request, on success and after any caught exception.
		NNG.putHttpBuffer(type, body, status);
	}

	/**
	 * Disconnects the requests in flight (they are answered as failed) and refuses new ones.
	 */
	public void close() {
		final Set<HttpURLConnection> connections;
		synchronized (mConnections) {
			mClosed = true;
			// Copied under the lock and disconnected outside it, so fetch threads finishing
			// meanwhile can still take the lock to remove themselves.
			connections = new HashSet<HttpURLConnection>(mConnections);
		}
		for (HttpURLConnection connection : connections) {
			connection.disconnect();
		}
	}
}
