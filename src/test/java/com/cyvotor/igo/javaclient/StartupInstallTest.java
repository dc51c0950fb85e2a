/*
 * Covers the install path. With Config.serverFolder removed, the first launch shows the installing
 * message, creates save and the sentinel, and changes into the folder. After a full exit, the
 * second launch only loads, and each of the two launches logs status 500.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartupInstallTest
{
	/**
	 * Removes children first, because File.delete fails on a non-empty directory; a missing path
	 * is simply skipped.
	 */
	private static void delete(File f)
	{
		final File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	@Test
	public void firstStartInstallsAndTheNextOneLoads()
	{
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		final File folder = new File(Config.serverFolder);
		delete(folder);

		Launch.start(null);
		assertEquals(res.getString(R.string.installing_motonav), Launch.loadingMessage);
		assertTrue(new File(folder, "save").isDirectory());
		assertTrue(Application.sentinelMatch(res));
		assertTrue(Launch.engineLog().contains("chdir " + Config.serverFolder + " ok"));

		// stopping drops the HTTP helpers on the dropServices thread
		final Object http = Application.getHttpUtility();
		Application.exit(true);
		assertTrue(Launch.runUntil(() -> Launch.engineLog().contains("status 800"), 10000));
		// The HTTP utility is replaced after exit, so seeing a new instance proves the old helpers
		// were dropped.
		assertTrue(Launch.runUntil(() -> Application.getHttpUtility() != http, 5000));
		Launch.start(null);
		assertEquals(res.getString(R.string.loading_motonav), Launch.loadingMessage);
		assertEquals(2, Collections.frequency(Launch.engineLog(), "status 500"));
	}
}
