package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.app.Instrumentation;

import com.cyvotor.igo.javaclient.androidgo.AndroidGoInputStream;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceFactory;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.primo.PrimoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.*;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SvcScratch
{
	static void dump(String title) {
		System.out.println("==== " + title);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (!item.msg.contains("ServerRunner:"))
			System.out.println(item.msg);
		ShadowLog.clear();
	}
	static AndroidGoInputStream call(String name, Object... args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AndroidGoOutputStream out = new AndroidGoOutputStream(bytes);
		for (Object arg : args) out.writeSupportedObject(arg);
		ByteArrayOutputStreamDirect.ByteArrayRegion r = NNG.onRemoteCall(name, bytes.toByteArray());
		return new AndroidGoInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
	}
	static Object one(String name, Object... args) throws IOException {
		AndroidGoInputStream in = call(name, args);
		return in.available() > 0 ? in.readSupportedObject().value : "<none>";
	}
	@Test
	public void scratch() throws Exception
	{
		new File(Config.sdcardDir).mkdirs();
		FileWriter w = new FileWriter(Config.sdcardDir + "sys.txt");
		w.write("[debug]\nlogcat_level=5\n[gps]\nsensors_on=1\n");
		w.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] in = ex.getRequestBody().readAllBytes();
			byte[] body = (ex.getRequestMethod() + ":" + new String(in)).getBytes();
			ex.getResponseHeaders().add("X-Test", "yes");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		final PrimoActivity activity = Launch.start(null);
		dump("start");
		int id = (Integer) one("android.http.createRequest", base + "/get", "GET");
		System.out.println("id " + id);
		call("android.http.addHeader", id, "X-A", "b");
		call("android.http.addContentPiece", id, new byte[0], true);
		Launch.runUntil(() -> { try { return (Integer) one("android.http.getRequestStatus", id) == 5; } catch (IOException e) { return false; } }, 5000);
		System.out.println("status code " + one("android.http.getStatusCode", id));
		AndroidGoInputStream h = call("android.http.getHeader", id, "X-Test", 0);
		System.out.println("header " + h.readSupportedObject().value + " " + h.readSupportedObject().value);
		System.out.println("len " + one("android.http.getReplyLength", id));
		System.out.println("reply " + new String((byte[]) one("android.http.getReply", id)));
		int id2 = (Integer) one("android.http.createRequest", base + "/post", "POST");
		call("android.http.addContentPiece", id2, "ab".getBytes(), false);
		call("android.http.addContentPiece", id2, "cd".getBytes(), true);
		Launch.runUntil(() -> { try { return (Integer) one("android.http.getRequestStatus", id2) == 5; } catch (IOException e) { return false; } }, 5000);
		System.out.println("reply2 " + new String((byte[]) one("android.http.getReply", id2)));
		call("android.http.killRequest", id);
		System.out.println("killed status " + one("android.http.getRequestStatus", id));
		System.out.println("unknown status " + one("android.http.getRequestStatus", 99));
		System.out.println("bad url id " + one("android.http.createRequest", "nonsense", "GET"));
		Launch.runUntil(() -> false, 1000);
		dump("ant http");
		NNG.SendHttpRequest(base + "/x", null, "ref", 3);
		NNG.SendHttpRequest(base + "/missing", "pp".getBytes(), null, 4);
		NNG.SendHttpRequest("http://127.0.0.1:1/none", null, null, 5);
		NNG.SendHttpRequest("nonsense", null, null, 6);
		Launch.runUntil(() -> false, 2000);
		dump("sendhttp");
		System.out.println("volume " + one("android.getVolume"));
		call("android.setVolume", 119);
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		System.out.println("stream vol " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " volume " + one("android.getVolume"));
		NNG.Mute();
		System.out.println("muted " + am.isStreamMute(AudioManager.STREAM_MUSIC));
		NNG.Unmute();
		System.out.println("muted " + am.isStreamMute(AudioManager.STREAM_MUSIC));
		for (String n : new String[] {"audiofocus", "intent", "empty", "bogus"}) {
			com.cyvotor.igo.javaclient.ebp.IMutingDevice d = MutingDeviceFactory.createMutingDevice(n);
			d.Mute();
			System.out.println(n + " mute: focus " + shadowOf(am).getLastAudioFocusRequest() + " muted " + am.isStreamMute(AudioManager.STREAM_MUSIC) + " bc " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
			d.Unmute();
			System.out.println(n + " unmute: abandoned " + shadowOf(am).getLastAbandonedAudioFocusListener() + " muted " + am.isStreamMute(AudioManager.STREAM_MUSIC));
		}
		dump("muting");
		System.out.println("sensor listeners " + shadowOf(sm).getListeners());
		Instrumentation c = ShadowInstrumentation.getInstrumentation();
		c.callActivityOnPause(activity);
		Launch.runUntil(() -> false, 500);
		System.out.println("paused listeners " + shadowOf(sm).getListeners());
		c.callActivityOnResume(activity);
		Launch.runUntil(() -> false, 500);
		System.out.println("resumed listeners " + shadowOf(sm).getListeners());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {123.4f, 0, 0}).build());
		Launch.runUntil(() -> false, 1000);
		dump("sensors");
		server.stop(0);
	}
}
