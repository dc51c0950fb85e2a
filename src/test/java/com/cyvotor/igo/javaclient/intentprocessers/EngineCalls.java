/*
 * Helpers between the tests and the engine. serialize encodes arguments in the engine's format
 * with AndroidGoOutputStream. call and remoteCall feed those bytes to NNG.onRemoteCall, on the
 * test thread or on a new thread. expect, engineGot and logged poll Launch.engineLog or the shadow
 * log through Launch.runUntil. sysTxt prepares the settings file before a start, and exit tears
 * the app down after a test.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoInputStream;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.FutureTask;

/** What the engine stand-in was told, and calls into the app as the engine makes them. */
public final class EngineCalls {
	/**
	 * Writes each argument as a supported object into one buffer, and flushes before taking the
	 * bytes so no buffered output is left out.
	 */
	static byte[] serialize(Object... args) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AndroidGoOutputStream out = new AndroidGoOutputStream(bos);
		for (Object arg : args)
			out.writeSupportedObject(arg);
		out.flush();
		return bos.toByteArray();
	}

	/** Waits for the engine to log callIgo(query) with these arguments (it logs their first 64 bytes). */
	public static void expect(String query, Object... args) throws IOException {
		// The log line shows at most the first 64 bytes as two-digit lowercase hex, followed by
		// the full size. A 70-byte argument list, for example, logs 128 hex digits and size=70.
		StringBuilder hex = new StringBuilder("callIgo " + query + " ");
		byte[] bytes = serialize(args);
		for (int i = 0; i < Math.min(64, bytes.length); i++)
			hex.append(String.format("%02x", bytes[i]));
		final String call = hex.append(" size=" + bytes.length).toString();
		// The failure message lists the whole engine log. The line must end in urgent=0, so an
		// urgent call of the same query does not match.
		assertTrue(call + " in\n" + String.join("\n", Launch.engineLog()),
				Launch.runUntil(() -> Launch.engineLog().contains(call + " urgent=0"), 15000));
	}

	/** Calls the functor on this thread, as the engine does, and gives its answer to read. */
	public static AndroidGoInputStream call(String functor, Object... args) throws IOException {
		ByteArrayRegion r = NNG.onRemoteCall(functor, serialize(args));
		// Only the first size bytes of the region's buffer are the answer.
		return new AndroidGoInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
	}

	/** Waits until the engine logged a line starting with call. */
	public static boolean engineGot(String call) {
		return Launch.runUntil(() -> Launch.engineLog().stream().anyMatch(l -> l.startsWith(call)), 5000);
	}

	/** Waits until a log line contains text. */
	public static boolean logged(String text) {
		return Launch.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains(text)), 5000);
	}

	/** Writes the card folder's sys.txt. */
	public static void sysTxt(String text) throws IOException {
		// Makes the card folder first, because FileWriter does not create missing folders.
		new File(Config.sdcardDir).mkdirs();
		try (FileWriter w = new FileWriter(Config.sdcardDir + Config.SYS_TXT)) {
			w.write(text);
		}
	}

	/** Runs the functor on a thread of its own, as the engine's thread calls it; the task holds its answer. */
	public static FutureTask<byte[]> remoteCall(final String functor, Object... args) throws IOException {
		final byte[] bytes = serialize(args);
		// Unlike call, this returns the whole buffer, not trimmed to the region's size.
		FutureTask<byte[]> task = new FutureTask<byte[]>(() -> NNG.onRemoteCall(functor, bytes).buffer);
		new Thread(task).start();
		return task;
	}

	/** Stops the engine and destroys the activity, which the next test's start needs. */
	public static void exit(Activity activity) {
		Application.exit(true);
		// Waits for the engine's status 800 line and for the activity to be finishing, then drives
		// pause, stop and destroy by hand.
		Launch.runUntil(() -> Launch.engineLog().contains("status 800") && activity.isFinishing(), 10000);
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
	}
}
