package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.provider.Settings;
import java.io.*;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import com.cyvotor.igo.primo.PrimoActivity;

@RunWith(RobolectricTestRunner.class)
public class LcbScratch
{
	static byte[] args(Object... args) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream o = new com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream(b);
		for (Object x : args) o.writeSupportedObject(x);
		return b.toByteArray();
	}
	void part2(PrimoActivity a) throws Exception {
		for (String q : new String[] {"de-rAT", "de-rCH", "fr-rCA", "it", "it-rIT", "es-rES", "hu", "xx", "en-rGB", "en-rUS"}) {
			RuntimeEnvironment.setQualifiers(q);
			System.out.println("lang " + q + " -> " + NNG.getOSLanguageKeys());
		}
		int before = Launch.engineLog().size();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		Launch.runUntil(() -> false, 1500);
		System.out.println("after 11s: " + Launch.engineLog().subList(before, Launch.engineLog().size()));
		before = Launch.engineLog().size();
		a.onLowMemory();
		Launch.runUntil(() -> false, 1500);
		System.out.println("after lowmem: " + Launch.engineLog().subList(before, Launch.engineLog().size()));
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo(); pi.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(pi);
		android.content.ComponentName cn = new android.content.ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
		System.out.println("ret " + NNG.onRemoteCall("android.startExternalApp", args("com.example.other")).size);
		System.out.println("ext: " + shadowOf(a).getNextStartedActivity());
		NNG.onRemoteCall("android.startExternalApp", args("com.example.missing"));
		System.out.println("ext2: " + shadowOf(a).getNextStartedActivity());
		NNG.onRemoteCall("android.goToHomeScreen", new byte[0]);
		System.out.println("home: " + shadowOf(a).getNextStartedActivity());
		NNG.onRemoteCall("android.move_task_to_back", new byte[0]);
		System.out.println("back: " + shadowOf(a).isTaskMovedToBack());
		NNG.javalogger_puts("net 2 timeout here");
		NNG.javalogger_puts("gps 2 gps line");
		Launch.runUntil(() -> false, 500);
	}
	@Test
	public void run() throws Exception
	{
		new File(Config.sdcardDir).mkdirs();
		Path sys = Paths.get("/tmp/lcb/sys.txt");
		if (Files.exists(sys)) Files.copy(sys, Paths.get(Config.sdcardDir + "sys.txt"), StandardCopyOption.REPLACE_EXISTING);
		Path aid = Paths.get("/tmp/lcb/aid");
		if (Files.exists(aid)) Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, new String(Files.readAllBytes(aid)).trim());
		System.out.println("ANDROID_ID=" + Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
		new File(Config.sdcardDir + "content/config").mkdirs(); if (Files.exists(Paths.get("/tmp/lcb/oslangcodes.ini"))) Files.copy(Paths.get("/tmp/lcb/oslangcodes.ini"), Paths.get(Config.sdcardDir + "content/config/oslangcodes.ini"), StandardCopyOption.REPLACE_EXISTING);
		PrimoActivity a;
		if (Files.exists(Paths.get("/tmp/lcb/noimei"))) {
			final android.app.Application app = RuntimeEnvironment.getApplication();
			final Intent main = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE").setPackage(app.getPackageName());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(main, new android.content.ComponentName(app, MainService.class),
				org.robolectric.Robolectric.buildService(MainService.class, main).create().get().onBind(main));
			a = org.robolectric.Robolectric.buildActivity(PrimoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			Launch.runUntil(() -> false, Integer.parseInt(new String(Files.readAllBytes(Paths.get("/tmp/lcb/noimei"))).trim()));
		} else a = Launch.start(null);
		System.out.println("showsMap=" + Launch.showsMap(a) + " finishing=" + a.isFinishing() + " log=" + Launch.engineLog());
		System.out.println("getDeviceIDs=" + NNG.getDeviceIDs());
		if (Files.exists(Paths.get("/tmp/lcb/part2"))) part2(a);
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("started: " + next + " " + next.getExtras());
		try { Files.copy(Paths.get(Config.sdcardDir + "lcb.log"), Paths.get("/tmp/lcb/file.log"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception e) { System.out.println("no log file " + e); }
		try (PrintWriter w = new PrintWriter("/tmp/lcb/log.txt")) {
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) w.println(item.type + " " + item.tag + " " + item.msg);
		}
	}
}
