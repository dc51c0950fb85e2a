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
	@Test
	public void run() throws Exception
	{
		new File(Config.sdcardDir).mkdirs();
		Path sys = Paths.get("/tmp/lcb/sys.txt");
		if (Files.exists(sys)) Files.copy(sys, Paths.get(Config.sdcardDir + "sys.txt"), StandardCopyOption.REPLACE_EXISTING);
		Path aid = Paths.get("/tmp/lcb/aid");
		if (Files.exists(aid)) Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, new String(Files.readAllBytes(aid)).trim());
		System.out.println("ANDROID_ID=" + Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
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
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("started: " + next + " " + next.getExtras());
		try (PrintWriter w = new PrintWriter("/tmp/lcb/log.txt")) {
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) w.println(item.type + " " + item.tag + " " + item.msg);
		}
	}
}
