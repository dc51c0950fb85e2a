/*
 * Prepares the app's folder for the engine. RebuildLibDir makes the folder and save/, and
 * RebuildDataDir then requires that folder to exist and be writable before it unpacks the asset
 * zips. checkFactoryReset and unpackDebugger act on their own. All of them share the private
 * makeDir, unzip, copy and deleteContents helpers, which read Config's folder paths at the time of
 * the call.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the app's folder (Config.serverFolder) ready for the engine. The raw resource sentinel
 * lists the zips the apk ships in its assets, with a time (seconds) per path; once they are
 * unpacked into the folder, the sentinel itself is copied there as sentinel.txt, and a start
 * whose sentinel.txt matches the resource has nothing to install ("loading" instead of
 * "installing").
 */
public final class DataInstaller {
	private final static String logname = "DataInstaller";

	/** a file of this name in the user's folder asks for the saved state to be wiped */
	public final static String FACTORY_RESET_MARKER = "factory_reset";

	private DataInstaller() {
	}

	/**
	 * Makes the app's folder and its save/ exist. onlyObb (the installed sentinel does not match)
	 * is only logged: the folders are needed either way.
	 */
	public static void RebuildLibDir(Resources res, boolean onlyObb) throws IOException {
		Application.D4(logname, "RebuildLibDir onlyObb=" + onlyObb);
		// makeDir does nothing for folders that already exist, so calling this on every start only
		// creates what is missing.
		makeDir(new File(Config.serverFolder));
		makeDir(new File(Config.serverFolder, "save"));
	}

	/**
	 * With onlyObb (the installed sentinel does not match), unpacks every zip the sentinel lists
	 * into the app's folder, then writes sentinel.txt; a file whose listed time matches is kept.
	 * A zip that cannot be unpacked is a non-fatal error: the rest are still unpacked, sentinel.txt
	 * is not written (so the next start tries again) and the first such error is returned.
	 * Throws when the folder itself cannot be used.
	 */
	public static Exception RebuildDataDir(Resources res, boolean onlyObb) throws IOException {
		final File folder = new File(Config.serverFolder);
		// This check comes before the onlyObb test, so even an up-to-date start throws when the
		// folder is gone or read-only.
		if (!folder.isDirectory() || !folder.canWrite()) {
			throw new IOException("cannot write " + folder);
		}
		if (!onlyObb) {
			Application.D4(logname, "RebuildDataDir: installed content is up to date");
			return null;
		}
		Exception firstError = null;
		// getContentsOfZips maps each zip asset name to its entries' listed times, in seconds,
		// keyed by entry path.
		for (Map.Entry<String, Map<String, Long>> zip : Application.getContentsOfZips(res).entrySet()) {
			try {
				unzip(res, zip.getKey(), zip.getValue(), folder);
			} catch (Exception e) {
				Application.D2(logname, "RebuildDataDir: " + zip.getKey(), e);
				if (firstError == null) {
					firstError = e;
				}
			}
		}
		if (firstError == null) {
			// Written last, so a crash during unpacking leaves the old sentinel.txt, whose
			// mismatch makes the next start unpack again.
			final InputStream in = res.openRawResource(R.raw.sentinel);
			try {
				copy(in, new File(folder, "sentinel.txt"));
			} finally {
				in.close();
			}
			Application.D3(logname, "RebuildDataDir: installed");
		}
		return firstError;
	}

	/**
	 * When the user's folder holds the factory_reset marker, the saved state (save/ of the app's
	 * folder) is emptied and the marker removed. activity is only named in the log and may be
	 * null.
	 */
	public static void checkFactoryReset(Activity activity) {
		// The marker is looked up in Config.sdcardDir, while the save folder is taken under
		// Config.serverStartDir.
		final File marker = new File(Config.sdcardDir, FACTORY_RESET_MARKER);
		if (!marker.exists()) {
			return;
		}
		Application.D3(logname, "checkFactoryReset: resetting, requested from " + activity);
		final File save = new File(Config.serverStartDir, "save");
		// The save folder itself stays; only its contents go. Failed deletions are logged and do
		// not stop the marker from being removed.
		deleteContents(save);
		if (!marker.delete()) {
			Application.D2(logname, "checkFactoryReset: cannot delete " + marker);
		}
	}

	/**
	 * Copies the gdbserver asset to the app's folder and makes it executable.
	 */
	public static void unpackDebugger(Resources res) throws IOException {
		final File target = new File(Config.serverFolder, "gdbserver");
		final InputStream in = res.getAssets().open("gdbserver");
		try {
			copy(in, target);
		} finally {
			in.close();
		}
		// setExecutable(true, false) grants execute to everyone, not only the owner, and a false
		// return becomes an exception.
		if (!target.setExecutable(true, false)) {
			throw new IOException("cannot make " + target + " executable");
		}
	}

	private static void makeDir(File dir) throws IOException {
		// mkdirs also creates missing parents; a path that exists as a plain file fails here.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
	}

	private static void unzip(Resources res, String zipName, Map<String, Long> times, File folder) throws IOException {
		final ZipInputStream zin = new ZipInputStream(res.getAssets().open(zipName));
		try {
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				final File target = new File(folder, e.getName());
				if (e.isDirectory()) {
					makeDir(target);
					continue;
				}
				final Long time = times.get(e.getName());
				// The entry is skipped when the listed seconds equal the file's modification time
				// cut to seconds: a listed 1000 matches a file modified at 1000999 ms, since
				// 1000999 / 1000 = 1000.
				if (time != null && target.isFile() && target.lastModified() / 1000 == time) {
					continue;
				}
				makeDir(target.getParentFile());
				// On a ZipInputStream, copy reads only to the end of the current entry and does
				// not close the stream, so the loop can go on to the next entry.
				copy(zin, target);
				if (time != null) {
					// Stamping the listed time lets the check above skip this file on the next
					// unpack.
					target.setLastModified(time * 1000);
				}
			}
		} finally {
			zin.close();
		}
		Application.D4(logname, "unzipped " + zipName);
	}

	/** writes in (to its end, not closed) to target */
	private static void copy(InputStream in, File target) throws IOException {
		final OutputStream out = new FileOutputStream(target);
		try {
			final byte[] buf = new byte[65536];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static void deleteContents(File dir) {
		// Returns null for a missing path or one that is not a directory, and that ends the
		// recursion.
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Children go first because File.delete fails on a directory that is not empty.
				deleteContents(f);
			}
			if (!f.delete()) {
				Application.D2(logname, "cannot delete " + f);
			}
		}
	}
}
