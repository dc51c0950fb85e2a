/*
 * Bridges bound clients to the engine. The Messenger's handler runs on the main looper, so
 * messages from all clients are handled one at a time in arrival order. Each message becomes
 * exactly one of three NNG send calls, chosen by which Bundle keys are present.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The service behind com.cyvotor.igo.javaclient.SLAPI_SERVER: other applications bind it and send
 * Messages through its Messenger; each goes to the engine as what and arg1..arg2 plus, from the
 * Message's data Bundle:
 * - "bytes" (byte[]): sendBytesSLAPIMessage2iGO(what, arg1, bytes, bytes.length);
 * - any of "arg4" (int), "arg5", "arg6" (float), "arg7", "arg8" (String), with "arg3" (int):
 *   sendComplexSLAPIMessage2iGO; absent ones are 0 or null;
 * - otherwise sendSimpleSLAPIMessage2iGO(what, arg1, arg2, arg3), arg3 0 when absent.
 * Messages that come while the engine is not loaded are dropped.
 */
public final class SlapiService extends Service {
	private static final String logname = "SlapiService";

	/**
	 * Created with the service, so every binding gets the same Messenger and the same handler
	 * queue.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			toEngine(msg);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		Application.D4(logname, "onBind " + intent);
		return messenger.getBinder();
	}

	private static void toEngine(Message msg) {
		if (!Application.NNG_FullyLoaded) {
			Application.D2(logname, "engine not loaded, message dropped: what=" + msg.what);
			return;
		}
		// peekData gives null when no Bundle was attached, whereas getData would create an empty
		// one.
		final Bundle data = msg.peekData();
		final boolean result;
		// The bytes key wins over the arg keys: a Bundle with both goes out as a byte message and
		// its arg values are ignored.
		if (data != null && data.containsKey("bytes")) {
			// A present but null byte array is sent as zero bytes.
			final byte[] bytes = (data.getByteArray("bytes") == null) ? new byte[0] : data.getByteArray("bytes");
			result = NNG.sendBytesSLAPIMessage2iGO(msg.what, msg.arg1, bytes, bytes.length);
		} else if (data != null && (data.containsKey("arg4") || data.containsKey("arg5") || data.containsKey("arg6")
				|| data.containsKey("arg7") || data.containsKey("arg8"))) {
			// The Bundle getters return 0, 0.0f or null for missing keys.
			result = NNG.sendComplexSLAPIMessage2iGO(msg.what, msg.arg1, msg.arg2, data.getInt("arg3"),
					data.getInt("arg4"), data.getFloat("arg5"), data.getFloat("arg6"),
					data.getString("arg7"), data.getString("arg8"));
		} else {
			result = NNG.sendSimpleSLAPIMessage2iGO(msg.what, msg.arg1, msg.arg2,
					data == null ? 0 : data.getInt("arg3"));
		}
		Application.D4(logname, "message what=" + msg.what + " to engine: " + result);
	}
}
