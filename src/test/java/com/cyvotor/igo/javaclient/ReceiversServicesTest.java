/*
 * Drives the running app through system broadcasts, lifecycle calls and engine functor calls, and
 * checks what reaches the engine log or the platform shadows. Each test calls start first, which
 * launches PrimoActivity and completes the speech engine's init. After every test, exit shuts the
 * app down and waits for the engine's final status, so the next test begins clean. serve gives the
 * HTTP tests a local server whose replies echo the request, while answer and ready read the
 * results of engine calls.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.call;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.engineGot;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.logged;
import static com.cyvotor.igo.javaclient.intentprocessers.EngineCalls.sysTxt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGoInputStream;
import com.cyvotor.igo.javaclient.ebp.IMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.primo.PrimoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiversServicesTest
{
	/**
	 * Set by start; exit dereferences it, so every test must call start.
	 */
	private PrimoActivity activity;
	/**
	 * Only serve sets it; it stays null in tests without HTTP, which is why exit checks it.
	 */
	private HttpServer server;
	/**
	 * Counts the requests the server handled, so a test can prove that some requests were never
	 * sent.
	 */
	private final AtomicInteger served = new AtomicInteger();

	/** Starts the app; the platform's speech engine reports it is up, as it does on a device. */
	private void start()
	{
		activity = Launch.start(null);
		// The TextToSpeech instance appears asynchronously, so it is polled for before its init
		// listener is fired.
		assertTrue(Launch.runUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@After
	public void exit()
	{
		// stop(0) closes the server at once, without waiting for open exchanges.
		if (server != null)
			server.stop(0);
		// Tests that already exited, such as the phone-call and sync-tool ones, are not exited
		// twice.
		if (!activity.isFinishing())
			Application.exit(true);
		// Status 800 in the log marks the engine's end; the result of this wait is not asserted,
		// so a slow shutdown does not fail the test by itself.
		Launch.runUntil(() -> Launch.engineLog().contains("status 800") && activity.isFinishing(), 10000);
		// Robolectric does not run the rest of the lifecycle when the activity finishes, so
		// destroy does it unless the test already did.
		if (!activity.isDestroyed())
			destroy(activity);
	}

	/**
	 * Calls pause, stop and destroy in the platform's order; tests use it after the app finishes
	 * so its teardown code runs.
	 */
	private static void destroy(PrimoActivity activity)
	{
		final Instrumentation system = ShadowInstrumentation.getInstrumentation();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
	}

	private static void send(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static void phone(String state)
	{
		// The broadcast carries only the state extra, which is what the phone receiver reads.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** A server on 127.0.0.1 answering "<method> <Referer> <body>", 404 for /missing, a bare 404 for /empty. */
	private String serve() throws IOException
	{
		// Port 0 lets the system pick a free port, and the returned base URL carries it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			served.incrementAndGet();
			if (ex.getRequestURI().getPath().equals("/empty")) {
				// A length of -1 sends the status with no body at all.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			// The echo lets tests check the method, the Referer header (null when it is absent)
			// and the uploaded bytes; for example, a POST with pieces ab and cd and no Referer
			// yields "POST null abcd".
			final byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Referer") + " "
					+ new String(ex.getRequestBody().readAllBytes())).getBytes();
			// The extra header gives getHeader something to find.
			ex.getResponseHeaders().add("X-test", "yes");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static Object answer(String name, Object... args) throws IOException
	{
		// Makes an engine functor call and returns the first value read from its reply stream.
		return call(name, args).readSupportedObject().value;
	}

	private static boolean ready(int id)
	{
		// Polls getRequestStatus for up to 5 s until it reports 5, the state after which the tests
		// read the reply; an IOException while polling counts as not ready.
		return Launch.runUntil(() -> {
			try {
				return answer("android.http.getRequestStatus", id).equals(5);
			} catch (IOException e) {
				return false;
			}
		}, 5000);
	}

	@Test
	public void phoneCallSendsTheEngineToTheBackgroundMutedAndBack() throws IOException
	{
		// The debug log level is raised so the log lines checked below are written.
		sysTxt("[debug]\nlogcat_level=4\n");
		start();
		final Instrumentation ins = ShadowInstrumentation.getInstrumentation();
		// Clears earlier output so the checks below only see messages caused by the phone states.
		ShadowLog.clear();
		phone("DIALING");
		// DIALING is not a handled state; the receiver only logs it.
		assertTrue(logged("Ignoring unknown phone state: DIALING"));
		phone("RINGING");
		// Ringing mutes both the sound output and speech.
		assertTrue(logged("Sound:setMuted: true") && logged("TTSSpeakerImpl:setMuted: true"));
		ins.callActivityOnPause(activity); // the call screen covers the app
		// Pausing the activity tells the engine to Suspend.
		assertTrue(engineGot("Suspend"));
		phone("OFFHOOK");
		phone("IDLE");
		assertTrue(logged("Sound:setMuted: false") && logged("TTSSpeakerImpl:setMuted: false"));
		// 2 s after the call the app asks to be brought to the front, and the system resumes it
		assertTrue(Launch.runUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null, 5000));
		final Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(PrimoActivity.class.getName(), front.getComponent().getClassName());
		// Robolectric does not act on the started intent, so the resume the system would perform
		// is done by hand, which makes the engine Resume.
		ins.callActivityOnResume(activity);
		assertTrue(engineGot("Resume"));
		// the intent reaches the running activity, which lifts the keyguard a second later
		ins.callActivityOnNewIntent(activity, front);
		// A new lock from the same KeyguardManager is used to observe whether the keyguard is
		// enabled.
		final ShadowKeyguardManager.ShadowKeyguardLock keyguard =
				Shadow.extract(activity.getSystemService(KeyguardManager.class).newKeyguardLock("test"));
		assertTrue(Launch.runUntil(() -> !keyguard.isEnabled(), 5000));
		// leaving the app gives the device its lock screen back
		Application.exit(true);
		assertTrue(Launch.runUntil(activity::isFinishing, 10000));
		// The keyguard comes back only after destroy, so destroy must run before the check below.
		destroy(activity);
		assertTrue(Launch.runUntil(keyguard::isEnabled, 5000));
	}

	@Test
	public void timeZoneChangeReachesTheEngine()
	{
		start();
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// The time zone broadcast is forwarded to the engine as a time-changed event.
		assertTrue(engineGot("SendTimeChangedEvent"));
	}

	@Test
	public void connectivityAndBatteryChangesReachTheEngine()
	{
		start();
		final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network the status ends in 00; with a connected Wi-Fi network it ends in
		// 01.
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(engineGot("callIgo android.network_status_changed 0100 "));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(engineGot("callIgo android.network_status_changed 0101 "));
		// 45 of 50 is 90 % (0x5a), charging
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The last byte is 01 when charging, and 00 in the discharging broadcast below.
		assertTrue(engineGot("callIgo android.battery_status_changed 020000005a0101 "));
		// no level: -1, discharging
		send(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(engineGot("callIgo android.battery_status_changed 02ffffffff0100 "));
	}

	@Test
	public void syncToolExitStopsTheEngineAndFinishes()
	{
		start();
		send(new Intent(SynctoolCommandReceiver.ACTION).putExtra(SynctoolCommandReceiver.EXTRA_COMMAND, "backup"));
		// backup is not an exit command, so after 300 ms the activity is still running.
		Launch.runUntil(() -> false, 300);
		assertFalse(activity.isFinishing());
		send(new Intent(SynctoolCommandReceiver.ACTION).putExtra(SynctoolCommandReceiver.EXTRA_COMMAND, "exit"));
		// exit stops the engine before the activity finishes.
		assertTrue(engineGot("StopEngine"));
		assertTrue(Launch.runUntil(activity::isFinishing, 5000));
		destroy(activity);
		// After destroy the sync-tool receiver is no longer registered.
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent(SynctoolCommandReceiver.ACTION)).isEmpty());
		// unregistering again is harmless
		PhoneIntentReceiver.instance.unregister();
		TimeReceiver.instance.unregister();
		NetworkStatusReceiver.instance.unregister();
		BatteryStatusReceiver.INSTANCE.unregister();
		SynctoolCommandReceiver.instance.unregister();
	}

	@Test
	public void engineHttpThroughTheFunctors() throws IOException
	{
		start();
		final String base = serve();
		// createRequest returns the id used by every later call; a refused URL gives 0, as the
		// last line shows.
		final int get = (Integer) answer("android.http.createRequest", base + "/get", "GET");
		call("android.http.addHeader", get, "Referer", "e1");
		// An empty piece flagged true ends the body; requests wait for this final piece.
		call("android.http.addContentPiece", get, new byte[0], true);
		assertTrue(ready(get));
		for (int status : new int[] {3, 4, 5})
			assertTrue(engineGot(String.format("callIgo other.http_status_callback 02%08x02%08x ", get, status)));
		assertEquals(200, answer("android.http.getStatusCode", get));
		// The stream holds the header's value followed by a second value, 1 here.
		final AndroidGoInputStream header = call("android.http.getHeader", get, "X-test", 0);
		assertEquals("yes", header.readSupportedObject().value);
		assertEquals(1, header.readSupportedObject().value);
		// "GET e1 " is 3 + 1 + 2 + 1 = 7 bytes; the empty body still leaves the trailing space.
		assertEquals(7, answer("android.http.getReplyLength", get));
		assertArrayEquals("GET e1 ".getBytes(), (byte[]) answer("android.http.getReply", get));

		final int post = (Integer) answer("android.http.createRequest", base + "/post", "POST");
		call("android.http.addContentPiece", post, "ab".getBytes(), false);
		call("android.http.addContentPiece", post, "cd".getBytes(), true);
		assertTrue(ready(post));
		// The two pieces are joined in order, and no Referer was added, so the echo shows null.
		assertArrayEquals("POST null abcd".getBytes(), (byte[]) answer("android.http.getReply", post));

		call("android.http.killRequest", get);
		// A killed request reports status 7.
		assertEquals(7, answer("android.http.getRequestStatus", get));
		assertEquals(0, answer("android.http.createRequest", "no url", "GET"));
	}

	@Test
	public void bareErrorsAreRepliesAndKilledRequestsFreeTheirWorkers() throws IOException
	{
		start();
		final String base = serve();
		// an error status without a body is a complete, empty reply
		final int empty = (Integer) answer("android.http.createRequest", base + "/empty", "GET");
		call("android.http.addContentPiece", empty, new byte[0], true);
		assertTrue(ready(empty));
		// The server's bare 404 still counts as a complete reply, with its status readable.
		assertEquals(404, answer("android.http.getStatusCode", empty));
		// both workers wait for the rest of a POST; killing the POSTs frees them for the next request
		for (int i = 0; i < 2; i++) {
			final int post = (Integer) answer("android.http.createRequest", base + "/post", "POST");
			call("android.http.addContentPiece", post, "ab".getBytes(), false);
			// The pause gives a worker time to take the unfinished POST before it is killed.
			Launch.runUntil(() -> false, 300);
			call("android.http.killRequest", post);
		}
		// If either killed POST still held a worker, this GET could not become ready within
		// ready's 5 s.
		final int get = (Integer) answer("android.http.createRequest", base + "/get", "GET");
		call("android.http.addContentPiece", get, new byte[0], true);
		assertTrue(ready(get));
		// a request of another scheme is killed too
		final AntHttpUtility http = new AntHttpUtility();
		http.igoKillRequest(http.igoCreateRequest("file:///", "GET"));
	}

	@Test
	public void sendHttpRequestAnswersWhileTheEngineRuns() throws IOException
	{
		start();
		final String base = serve();
		// Request 3 is a GET with Referer r; request 4 posts pp to the 404 path; request 5 targets
		// port 1, where the connection is expected to fail, so the engine gets null with -1.
		NNG.SendHttpRequest(base + "/x", null, "r", 3);
		NNG.SendHttpRequest(base + "/missing", "pp".getBytes(), null, 4);
		NNG.SendHttpRequest("http://127.0.0.1:1/", null, null, 5);
		assertTrue(engineGot("putHttpBuffer 3 474554207220 200")); // "GET r "
		assertTrue(engineGot("putHttpBuffer 4 504f5354206e756c6c207070 404")); // "POST null pp"
		assertTrue(engineGot("putHttpBuffer 5 null -1"));
		// after JUSTLEAVINGMAINLOOP (600, done once 700 comes) the request is answered at once, unsent
		Application.exit(true);
		assertTrue(engineGot("status 700"));
		NNG.SendHttpRequest(base + "/x", null, null, 6);
		assertTrue(engineGot("putHttpBuffer 6 null -1"));
		// Only requests 3 and 4 reached the server: request 5 never connected and request 6 was
		// never sent.
		assertEquals(2, served.get());
	}

	@Test
	public void soundReportsEachBufferWithItsControlsAndMapsTheVolume() throws Exception
	{
		start();
		final CountDownLatch linked = new CountDownLatch(1);
		final AtomicInteger written = new AtomicInteger();
		// the track holds the buffer until its control is linked, as a slow device would
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				// The wait is bounded at 5 s so the listener cannot hang the test; an interrupt
				// only ends the wait early.
				linked.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			written.addAndGet(data.length);
		});
		final Sound sound = Application.getSoundInstance();
		sound.start(8000, 1, 16, 400, 4);
		sound.playBuffer(new byte[400], 11);
		// Control 5 is linked while buffer 11 is still held by the listener, so the finish report
		// pairs 11 with 5.
		sound.linkControlBuffer(5);
		linked.countDown();
		assertTrue(engineGot("Sound_Finished 11 5,0"));
		// All 400 bytes of buffer 11 reached the track.
		assertEquals(400, written.get());
		sound.linkControlBuffer(6); // nothing pending: reported at once
		// With nothing pending, the report names buffer 0 together with control 6.
		assertTrue(engineGot("Sound_Finished 0 6,0"));
		// a restart waits for the queued buffers, which play on meanwhile
		for (int i = 0; i < 50; i++)
			sound.playBuffer(new byte[400], 20 + i);
		final long restart = System.currentTimeMillis();
		sound.start(8000, 1, 16, 400, 4);
		// The restart must return within 1 s with 50 buffers queued, yet the last of them, 20 + 49
		// = 69, is still reported finished.
		assertTrue(System.currentTimeMillis() - restart < 1000);
		assertTrue(engineGot("Sound_Finished 69 0"));

		call("android.setVolume", 119);
		// Setting 119 lands on 7 of 15, and 7 × 255 / 15 = 119, so getVolume returns exactly the
		// value that was set.
		assertEquals(7, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC)); // of 15
		assertEquals(119, answer("android.getVolume"));
	}

	@Test
	public void speechIsSpokenAndReportedUnlessMuted()
	{
		start();
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Makes en-US available in the shadow so that TTS_SetLanguageAndVoice can select it; it
		// returns 1 here.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		assertEquals(1, NNG.TTS_SetLanguageAndVoice("en-US", "v"));
		NNG.TTS_Say(3, "Turn left");
		assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
		assertTrue(engineGot("TTS_Finished 3"));

		phone("RINGING"); // mutes
		// Muting is reported to the engine as a finish with -1.
		assertTrue(engineGot("TTS_Finished -1"));
		shadowOf(tts).clearLastSpokenText();
		NNG.TTS_Say(4, "Turn right");
		// While muted, request 4 is still reported finished, but nothing is spoken.
		assertTrue(engineGot("TTS_Finished 4"));
		assertNull(shadowOf(tts).getLastSpokenText());

		// speech shut down before its engine came up is created anew on the next request
		Application.TTS_Destroy();
		NNG.TTS_Say(5, "Go");
		// Captured before the second destroy; the next request must then build a different
		// instance.
		final TextToSpeech pending = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Application.TTS_Destroy();
		NNG.TTS_Say(6, "Go");
		assertNotSame(pending, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void mutingDevicesActAsNamed() throws IOException
	{
		// The device name intent selects the muting device that broadcasts the configured start
		// and stop actions.
		sysTxt("[sound]\nandroid_muting_device_name=intent\n");
		start();
		final AudioManager am = activity.getSystemService(AudioManager.class);
		NNG.Mute(); // the configured intents, then the wrapped android device
		assertEquals(Config.IMD_start_action, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		NNG.Unmute();
		assertEquals(Config.IMD_stop_action, shadowOf(activity.getApplication()).getBroadcastIntents().get(1).getAction());
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

		final IMutingDevice focus = MutingDeviceFactory.createMutingDevice("audiofocus");
		focus.Mute();
		// The audiofocus device requests focus with itself as the listener and abandons focus with
		// the same listener on Unmute.
		assertSame(focus, shadowOf(am).getLastAudioFocusRequest().listener);
		focus.Unmute();
		assertSame(focus, shadowOf(am).getLastAbandonedAudioFocusListener());

		// empty mutes nothing and broadcasts nothing: the stream stays unmuted and only the two
		// earlier broadcasts exist.
		MutingDeviceFactory.createMutingDevice("empty").Mute();
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(2, shadowOf(activity.getApplication()).getBroadcastIntents().size());

		MutingDeviceFactory.createMutingDevice("unknown").Mute(); // as android
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void compassHeadingsGoToTheEngineWhileResumed() throws IOException
	{
		// Sensors are enabled and an orientation sensor is added before start, so the app finds
		// the sensor when it starts.
		sysTxt("[gps]\nsensors_on=1\n");
		final SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		start();
		final Instrumentation system = ShadowInstrumentation.getInstrumentation();
		system.callActivityOnPause(activity);
		// The listener exists only while the activity is resumed: none after pause, exactly one
		// after resume.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		system.callActivityOnResume(activity);
		assertEquals(1, shadowOf(sm).getListeners().size());
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {123.4f, 0, 0}).build());
		// The heading 123.4 reaches the engine as 0x7b, that is 123.
		assertTrue(engineGot("callIgo android.compass_heading 020000007b "));
		system.callActivityOnPause(activity);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
