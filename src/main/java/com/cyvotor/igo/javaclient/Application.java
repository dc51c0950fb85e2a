/*
 * Process-wide Android Application that works as a static hub for the rest of the client. It
 * provides leveled logging to logcat and to an optional log file, and lazily created shared
 * helpers (HTTP utilities, TTS speaker, audio manager, sensors, geocoder) whose short get/set
 * sections are guarded by shortLock. It also tracks the missing-SD-card notification, maps the OS
 * locale to language keys from bundled and SD-card tables, and coordinates waiting on media scans.
 * It raises alert screens through intents and runs a startup timeout timer. The constructor
 * publishes the instance in anApplication, which the static helpers use as their Context; onCreate
 * then sets the server paths, logs the bundled sentinel, checks the card and keeps the Sound
 * instance.
 */
package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MeasurerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Application extends android.app.Application {
	private final static String logname = "Application";

	public final static int APPICON_ID = R.drawable.appicon;

	public final static int SAT_PRN = 0;
	public final static int SAT_USED = 1;
	public final static int SAT_SNR = 2;
	public final static int SAT_AZIMUTH = 3;
	public final static int SAT_ELEVATION = 4;
	public final static int SAT_DATA_COUNT = 5;
	/**
	 * Set by the constructor; getAudioManager, getGeocoder, getOSLocale, showSDNotification and
	 * locale2LanguageKey use it as their Context, so they need this Application to have been
	 * constructed first.
	 */
	public static Application anApplication  = null;
	/**
	 * Written by exit just before the activity is finished: true when exit stopped the server
	 * outright, false when it only suspended it.
	 */
	public static boolean exitOnDestroy  = false;
	public final static int STATUS_BAR_ICON_ID = R.drawable.sbicon;


	public final static int NOTIFY_ID_MISSING_SDCARD = 1;   
	public final static int NOTIFY_ID_RUNNING_IN_BACKGROUND = 2;   
	/**
	 * Read and written only inside class-synchronized methods, or in showSDNotification, which is
	 * called from checkForSDCard while that class lock is held.
	 */
	private static boolean hasPendingSDNotification = false;
	
	/**
	 * A distinct String object rather than an interned literal, so no other code can share this
	 * monitor; methods that tear something down take the object out under it and call close or
	 * stop after releasing it.
	 */
	private final static String shortLock = new String("shortLock: please DO NOT call any locking stuff under this lock!");

	private static Sound soundPlayer;

	/**
	 * Distinct monitor for the log file writer and for starting the logger thread.
	 */
	private final static String DFile_lock = new String("DFile");
	private static PrintWriter DFile_printer = null;
	private static Thread DFile_thread = null;
	/**
	 * Pending file writes when a file delay is configured; the single logger thread takes one
	 * entry per delay period.
	 */
	final private static BlockingQueue<Runnable> DFile_queue = new LinkedBlockingQueue<Runnable>();

	/**
	 * SimpleDateFormat is not thread-safe, so logDate formats under this object's monitor;
	 * closeLog swaps in a fresh instance.
	 */
	private static SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss ");
	private static IgoActivity theIgoActivity = null;

	private static IMapView theMapView = null;

	private static TTSSpeaker mTtsSpeaker = null;
	private static AudioManager mAudioManager = null;
	private static ASRRecognizer mAsrRecognizer = null;
	private static HttpUtility httpUtility = null;
	private static AntHttpUtility antHttpUtility = null;
	private static InsertSDCard theInsertSDCard = null;
	private static long bootTime = -1;
	private static SensorUtility theSensorUtility = null;
	/**
	 * elapsedRealtime at which a media scan began, or 0 while no scan is active.
	 */
	private static long mediascanning_timestamp = 0;
	/**
	 * Used only as the wait/notify monitor between setMediaScanning and waitMediaScanning.
	 */
	private static final String mediascanning_event = new String("MEDIA_SCANNER_FINISHED");

	private static Geocoder theGeocoder = null;

	private static String savedOSLocale = null;
	
	/**
	 * volatile so other threads see updates without locking; locale2LanguageKey and onCreate call
	 * NNG.reInit while this is false.
	 */
	public static volatile boolean NNG_FullyLoaded = false;
	/**
	 * exit sets this back to true on the UI thread after finishing the activity.
	 */
	public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;

	/**
	 * null means the language tables are not loaded yet, which makes the next locale2LanguageKey
	 * call read both of them; reInit resets it.
	 */
	private static String oslangcodes_ini_builtin = null;
	/**
	 * Content of the optional SD-card language table, left empty when that file cannot be read.
	 */
	private static String oslangcodes_ini_content = "";

	/**
	 * Replaced as a whole by setSatellites and clearSatellites under shortLock; getSatellites
	 * hands out copies so callers never share the stored array.
	 */
	private static int[] satellites = null;
	/**
	 * Set by setStartupTimeout and cleared again by cancelStartupTimeout.
	 */
	private Timer startupTimeoutTimer = null;

	/**
	 * The framework constructs the Application before onCreate, so the static reference is
	 * available from that point on.
	 */
	public Application() {
		anApplication = this;
	}

	/**
	 * Logs as an error with the throwable's stack trace whenever logcat_level is at least 1, to
	 * logcat and to the log file.
	 */
	public static void D1(final String source, final String text, final Throwable tr) {
		if (Config.logcat_level >= 1) {
			final String line = logDate() + source + ":" + text;
			final String tag = Config.logcat_tag;
			Log.e(tag, line, tr);
			DFile("E", tag, line, tr);
		}
	}

	/**
	 * Level-2 messages always go out at error priority; the line is the logDate prefix, then the
	 * source, a colon and the text.
	 */
	public static void D2(final String source, final String text) {
		if (Config.logcat_level >= 2) {
			final String line = logDate() + source + ":" + text;
			final String tag = Config.logcat_tag;
			Log.e(tag, line);
			DFile("E", tag, line, null);
		}
	}

	public static void D2(final String source, final String text, final Throwable tr) {
		if (Config.logcat_level >= 2) {
			final String line = logDate() + source + ":" + text;
			final String tag = Config.logcat_tag;
			Log.e(tag, line, tr);
			DFile("E", tag, line, tr);
		}
	}

	/**
	 * When the OS level is below 3, the message is handed to D2 and so appears as an error;
	 * otherwise it is a warning.
	 */
	public static void D3(final String source, final String text) {
		if (Config.logcat_level >= 3) {
			if (Config.logcat_oslevel < 3) {
				D2(source, text);
			} else {
				final String line = logDate() + source + ":" + text;
				final String tag = Config.logcat_tag;
				Log.w(tag, line);
				DFile("W", tag, line, null);
			}
		}
	}

	/**
	 * Below OS level 4 the message steps down to D3, else it is logged at info priority.
	 */
	public static void D4(final String source, final String text) {
		if (Config.logcat_level >= 4) {
			if (Config.logcat_oslevel < 4) {
				D3(source, text);
			} else {
				final String line = logDate() + source + ":" + text;
				final String tag = Config.logcat_tag;
				Log.i(tag, line);
				DFile("I", tag, line, null);
			}
		}
	}

	/**
	 * Each level steps down until it reaches the OS level: with logcat_level 5 and logcat_oslevel
	 * 3, a D5 call passes through D4 to D3 and ends up as a warning.
	 */
	public static void D5(final String source, final String text) {
		if (Config.logcat_level >= 5) {
			if (Config.logcat_oslevel < 5) {
				D4(source, text);
			} else {
				final String line = logDate() + source + ":" + text;
				final String tag = Config.logcat_tag;
				Log.d(tag, line);
				DFile("D", tag, line, null);
			}
		}
	}
	
	/**
	 * Writes only when logcat_file is set; one trailing newline is cut so each entry keeps to one
	 * line, and the line becomes level, slash, tag, logcat_pid, then the text. With a positive
	 * logcat_file_delay the write is queued for the logger thread, otherwise it happens on the
	 * caller's thread.
	 */
	private static void DFile(final String level, final String tag, final String text, final Throwable tr) {
		if (Config.logcat_file != null) {
			String tmp = text;
			if (tmp.endsWith("\n")) {
				tmp = tmp.substring(0, tmp.length() - 1);
			}
			tmp = level + "/" + tag + Config.logcat_pid + tmp;
			final String line = tmp;
			if (Config.logcat_file_delay > 0) {
				synchronized (DFile_lock) {
					// Created once under DFile_lock, so concurrent callers cannot start two writer
					// threads.
					if (DFile_thread == null) {
						DFile_thread = new Thread(new Runnable() {
							public void run() {
								try {
									while (true) {
										// Sleeping before each take spaces the queued writes at
										// least logcat_file_delay ms apart; an interrupt ends the
										// loop.
										Thread.sleep(Config.logcat_file_delay);
										(DFile_queue.take()).run();
									}
								}
								catch (InterruptedException ex) {}
							}
						}, "loggerThread");
						DFile_thread.start();
					}
					try {
						// The queue has no capacity bound, so put does not wait for the writer.
						DFile_queue.put(new Runnable() {
							public void run() {
								DFile_body(line, tr);
							}
						});
					}
					catch (InterruptedException ex) {}
				}
			}
			else {
				DFile_body(line, tr);
			}
		}		
	}

	/**
	 * Opens the file in append mode as UTF-8 on first use, or first use after closeLog, and writes
	 * a banner with the start time. Flushing after every line keeps the file current. Any failure
	 * is reported to logcat and the writer is closed, so the next call tries to reopen the file.
	 */
	private static void DFile_body (final String line, final Throwable tr) {
		synchronized (DFile_lock) {
			try {
				if (DFile_printer == null) {
					FileOutputStream fos = new FileOutputStream(Config.translatePath(Config.logcat_file), true);
					OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
					DFile_printer = new PrintWriter(writer);
					DFile_printer.println();
					DFile_printer.println("================= [Log started at " +
							new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date()) +
							"] =================");
					DFile_printer.println();
				}
				DFile_printer.println(line);
				if (tr != null) {
					tr.printStackTrace(DFile_printer);
				}
				DFile_printer.flush();
			} catch (Exception ex) {
				Log.e("iGO.Application", ex.getMessage());
				try {
					closeLog();
				} catch (Exception ex2) {
					Log.e("iGO.Application", ex2.getMessage());
				}
			}
		}		
	}
	
	/**
	 * Logs a line of the form subsystem, level, text when the subsystem filter is empty or
	 * contains its first word. For example "NET 2 link down" becomes "NET link down" at level 2,
	 * which lvl2prio maps to Log.WARN. A line without a numeric second word is logged whole; the
	 * file copy is always marked D.
	 */
	public static void DIGO(final String line) {
		// Levels 0 to 5 map to logcat priorities by index; 3 and 4 both give INFO.
		final int[] lvl2prio = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.INFO, Log.DEBUG};
		String subsystem = line;
		int level = -1;
		// The limit of three keeps the remaining text, spaces included, in the third part.
		String[] parts = line.split("\\s+", 3);
		if (Config.logcat_debug_subsystems.isEmpty()
				|| Config.logcat_debug_subsystems.contains(parts[0])) {
			if (parts.length >= 3) {
				try {
					final int parsed = Integer.parseInt(parts[1]);
					subsystem = parts[0] + " " + parts[2];
					level = parsed;
				} catch (NumberFormatException ex) {
				}
			}
			// Out-of-range levels fall back to the configured OS log level
			if (level < 0 || 5 < level) {
				level = Config.logcat_oslevel;
			}
			// If logcat_oslevel is itself outside 0 to 5, index 0 is used and the line goes out at
			// ASSERT priority.
			final int idx = (level < 0 || lvl2prio.length <= level)
					? 0 : level;
			final int prio = lvl2prio[idx];
			final String logLine = logDate() + "iGO:" + subsystem;
			final String tag = Config.logcat_tag;
			Log.println(prio, tag, logLine);
			DFile("D", tag, logLine, null);
		}
	}

	/**
	 * Needs an activity registered with setIgoActivity, whose muting device does the work.
	 */
	public static void Mute() {
		final IgoActivity activity = getIgoActivity();
		activity.getMutingDevice().Mute();
	}

	/**
	 * Each TTS_ method forwards to the shared speaker from getTTSSpeaker, which is created on
	 * first use.
	 */
	public static void TTS_Create() {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.create();
	}

	public static void TTS_Destroy() {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.destroy();
	}

	public static void TTS_Say(int reqid, final String text) {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.say(reqid, text);
	}

	/**
	 * Reports the speaker's boolean result as 1 or 0.
	 */
	public static int TTS_SetLanguageAndVoice(final String language, final String voice) {
		final TTSSpeaker tts = getTTSSpeaker();
		if (tts.setLanguageAndVoice(language, voice)) {
			return 1;
		}
		return 0;
	}

	public static void TTS_SetSampleRate(int sampleRate) {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.setSampleRate(sampleRate);
	}

	public static void TTS_SetSpeed(int speed) {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.setSpeed(speed);
	}

	public static void TTS_Stop() {
		final TTSSpeaker tts = getTTSSpeaker();
		tts.stop();
	}

	public static void Unmute() {
		final IgoActivity activity = getIgoActivity();
		activity.getMutingDevice().Unmute();
	}

	/**
	 * Any exception from the directory test counts as a missing card. A missing card raises the
	 * notification only when notify is true. A present card removes any notification and finishes
	 * and forgets an open InsertSDCard screen.
	 */
	public synchronized static boolean checkForSDCard(boolean notify) {
		boolean localHasSDCard;
		try {
			localHasSDCard = StreamUtility.isDirectory(Config.sdcardDir);
		} catch (Exception e) {
			D2(logname, "checkForSDCard: unwanted exception", e);
			localHasSDCard = false;
		}

		if (!localHasSDCard) {
			D3(logname, "SD card missing");
			if(notify) {
				showSDNotification(true);
			}
		} else {
			showSDNotification(false);
			if (getInsertSDCard() != null) {
				getInsertSDCard().finish();
				setInsertSDCard(null);
			}
		}
		return localHasSDCard;
	}

	/**
	 * Stores an empty array rather than null so getSatellites yields an empty copy; the server is
	 * notified after the lock is released.
	 */
	public static void clearSatellites() {
		synchronized(shortLock) {
			satellites = new int[0];
		}
		ServerRunner.onSatellitesChanged();
	}

	/**
	 * The writer is detached under the lock and closed outside it; the next file write reopens the
	 * file in append mode and writes a new banner.
	 */
	public static void closeLog() {
		final PrintWriter printer;
		synchronized (DFile_lock) {
			printer = DFile_printer;
			DFile_printer = null;
		}
		if (printer != null) {
			printer.close();
		}
		Application.logDateFormat = new SimpleDateFormat("HH:mm:ss ");
	}

	/**
	 * Sleeps only when Config.debug is set; an interrupt simply ends the sleep early.
	 */
	public static void debugSleep(int ms) {
		if (Config.debug) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException x) {
			}
		}
	}

	/**
	 * The instance is removed under shortLock and closed outside it, so the next getAntHttpUtility
	 * call builds a fresh one.
	 */
	public static void dropAntHttpUtility() {
		AntHttpUtility utility;
		synchronized (shortLock) {
			utility = Application.antHttpUtility;
			Application.antHttpUtility = null;
		}
		if (utility != null) {
			utility.close();			
		}
	}

	public static void dropHttpUtility() {
		HttpUtility utility;
		synchronized(shortLock) {
			utility = Application.httpUtility;
			Application.httpUtility = null;
		}
		if (utility != null) {
			utility.close();			
		}
	}

	/**
	 * With queued true the work runs on a new thread and this returns at once; otherwise the plain
	 * HTTP helper and then the Ant one are closed on the caller's thread.
	 */
	public static void dropServices(final boolean queued) {
		if (queued) {
			D5(logname, "dropServices: request queued");
			new Thread(new Runnable() {
				@Override
				public void run() {
					Application.dropServices(false);
				}
			}, "dropServices").start();
		} else {
			D5(logname, "dropServices: dropHttpUtility");
			dropHttpUtility();
			D5(logname, "dropServices: dropAntHttpUtility");
			dropAntHttpUtility();
		}
	}

	/**
	 * Does nothing when no activity is registered. Otherwise it records the flag, stops the server
	 * when it is true or suspends it when false, and finishes the activity on the UI thread.
	 */
	public static void exit(boolean exitOnDestroy) {
		final IgoActivity activity = getIgoActivity();
		if (activity != null) {
			Application.exitOnDestroy = exitOnDestroy;
			if (Application.exitOnDestroy) {
				ServerRunner.stopServer();
			} else {
				ServerRunner.suspendServer();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
					Application.NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
				}
			});
		}
	}

	public static int freeMemory() {
		InputStream is = null;
		// Let's see if we can read the /proc/meminfo stats
		try {
			D4(logname, "Trying to open /proc/meminfo fd");
			is = new FileInputStream("/proc/meminfo");
			// The file is read whole. MemFree is given in kB, and the shift by 10 gives bytes, so
			// 512000 kB becomes 524288000; more than Integer.MAX_VALUE bytes is capped there, as the
			// engine takes an int. On any failure the JVM heap's free memory is returned
			// instead.
			final String contents = new String(StreamUtility.readInputStream(is, 2000));
				
			// Now we have whole file, let's get the memfree
			return (int) Math.min(Long.parseLong(contents.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1")) << 10, Integer.MAX_VALUE);
		} catch (Exception e) {
			// Also reached when MemFree is absent: replaceFirst then leaves the text unchanged and
			// parseLong throws.
			D2(logname, "/proc/meminfo", e);
			return (int)Runtime.getRuntime().freeMemory();
		} finally {
			try { 
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				D2(logname, "Couldn't close stream?");
			}
		}
	}

	/**
	 * Creation is posted to the UI thread, so unless called on that thread, where runOnUiThread
	 * runs it at once, the call that triggers it returns the old value, null the first time.
	 */
	public static ASRRecognizer getASRRecognizer() {
		if (mAsrRecognizer == null && getIgoActivity() != null) {
			getIgoActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAsrRecognizer = new ASRRecognizer(getIgoActivity());
				}
			});
		}
		return mAsrRecognizer;
	}

	/**
	 * Created lazily under shortLock so concurrent first calls share one instance; getHttpUtility,
	 * getSensorUtility and getTTSSpeaker follow the same pattern.
	 */
	public static AntHttpUtility getAntHttpUtility() {
		synchronized(shortLock) {
			if (antHttpUtility == null) {
				antHttpUtility = new AntHttpUtility();
			}
			return antHttpUtility;
		}
	}

	/**
	 * Fetched once from the system services through anApplication and cached.
	 */
	public static AudioManager getAudioManager() {
		synchronized(shortLock) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
			}
			return mAudioManager;
		}
	}

	/**
	 * Holds -1 until setBootTime stores a value.
	 */
	public static long getBootTime() {
		synchronized(shortLock) {
			return bootTime;
		}
	}

	/**
	 * Parses the bundled sentinel resource into a map from zip name to a map of path to time. A
	 * line matching zip name="a.zip" opens a block, and each following line matching path="maps/x"
	 * time="1700" inside it adds the entry "maps/x" with 1700, until the close tag. Each pattern
	 * must match a whole line. On any error the entries read so far are returned.
	 */
	public static Map<String, Map<String, Long>> getContentsOfZips(final Resources res) {
		Map<String, Map<String, Long>> list = new HashMap<String, Map<String, Long>>();
		final Pattern reZipBegin = Pattern.compile("<\\s*zip\\s+name\\s*=\\s*\"([^\"]+)\"\\s*>");
		final Pattern reZipEnd = Pattern.compile("\\s*<\\s*/zip\\s*>");
		final Pattern rePathBegin = Pattern.compile("\\s*<\\s*path\\s*=\\s*\"([^\"]+)\"\\s+time\\s*=\\s*\"(\\d+)\"\\s*>");
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(res.openRawResource(R.raw.sentinel)));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				final Matcher zm = reZipBegin.matcher(line);
				if (zm.matches()) {
					// A repeated zip name replaces the earlier block's map with a new empty one.
					list.put(zm.group(1), new HashMap<String, Long>());
					final Map<String, Long> paths = list.get(zm.group(1));
					// Lines inside a block that match neither pattern are skipped; a path line
					// outside any block is ignored by the outer loop.
					for (String ln2 = br.readLine(); ln2 != null; ln2 = br.readLine()) {
						Matcher pm = rePathBegin.matcher(ln2);
						if (pm.matches()) {
							paths.put(pm.group(1), Long.parseLong(pm.group(2)));
						} else {
							Matcher em = reZipEnd.matcher(ln2);
							if (em.matches()) {
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			D3(logname, "sentinelMatch: " + e.getMessage());
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException x) {
					D3(logname, x.getMessage());
				}
			}
		}
		return list;
	}

	/**
	 * Created on first call without taking shortLock, unlike the helpers above.
	 */
	public static Geocoder getGeocoder() {
		if (theGeocoder == null) {
			theGeocoder = new Geocoder(anApplication);
		}
		return theGeocoder;
	}

	public static HttpUtility getHttpUtility() {
		synchronized(shortLock) {
			if (httpUtility == null) {
				httpUtility = new HttpUtility();
			}
			return httpUtility;
		}
	}

	public static IgoActivity getIgoActivity() {
		synchronized(shortLock) {
			return theIgoActivity;
		}
	}

	public static InsertSDCard getInsertSDCard() {
		synchronized(shortLock) {
			return theInsertSDCard;
		}
	}

	public static IMapView getMapView() {
		synchronized(shortLock) {
			return theMapView;
		}
	}

	/**
	 * Uses the larger of the measured portrait and landscape areas, e.g. 480x800 and 800x480 both
	 * give 384000; without both measurements it falls back to the activity's display resolution.
	 */
	public static int getMaxPixelCount() {
		Point lsize = MeasurerView.getLandscapeSize();
		Point psize = MeasurerView.getPortraitSize();
		if (null != psize && null != lsize) {
			return Math.max(psize.x * psize.y, lsize.x * lsize.y);
		} else {
			Point size = theIgoActivity.getDisplayResolution();
			return size.x * size.y;
		}
	}

	/**
	 * For a locale such as de_AT it looks up "de_AT" and then "de"; keys found are joined with a
	 * comma, one found key is returned alone, and none gives "english US".
	 */
	public static String getOSLanguageKeys() {  // protocol: "[<language> <country>]*[,[<language> <country>]+]*"
		final String osLocale = getOSLocale();
		String key1 = locale2LanguageKey(osLocale);
		String key2 = null;
		final int idx = osLocale.indexOf('_');
		if (0 <= idx) {
			key2 = locale2LanguageKey(osLocale.substring(0, idx));
		}
		final String langkey;
		if (key1 != null) {
			if (key2 != null) {
				langkey = key1 + "," + key2;
			} else {
				langkey = key1;
			}
		} else {
			if (key2 != null) {
				langkey = key2;
			} else {
				langkey = "english US";
			}
		}
		D5(logname, "getOSLanguageKeys: " + osLocale + " => " + langkey);
		return langkey;
	}

	/**
	 * Locale.toString yields forms such as en_US; any failure leaves the en_US default.
	 */
	public static String getOSLocale() {
		String locale = "en_US";
		try {
			locale = anApplication.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
			D2(logname, "Locale is not available, returning default");
		}
		D5(logname, "getOSLocale: " + locale);
		return locale;
	}

	/**
	 * Returns a copy, so later changes to the stored array never reach the caller.
	 */
	public static int[] getSatellites() {
		synchronized(shortLock) {
			final int[] copy = new int[satellites.length];
			System.arraycopy(satellites, 0, copy, 0, satellites.length);
			return copy;
		}
	}

	private static SensorUtility getSensorUtility() {
		synchronized(shortLock) {
			if (theSensorUtility == null) {
				theSensorUtility = new SensorUtility();
			}
			return theSensorUtility;
		}
	}

	public static Sound getSoundInstance() {
		synchronized(shortLock) {
			return Sound.getInstance();
		}
	}

	/**
	 * Reads from the Sound instance that onCreate stores in soundPlayer.
	 */
	public static int getSoundStream() {
		synchronized(shortLock) {
			return Application.soundPlayer.mSoundStream;
		}
	}

	public static TTSSpeaker getTTSSpeaker() {
		synchronized(shortLock) {
			if (mTtsSpeaker == null) {
				mTtsSpeaker = TTSSpeakerFactory.newInstance();
			}
			return mTtsSpeaker;
		}
	}

	public synchronized static boolean isThereSDNotification() {
		return hasPendingSDNotification;
	}

	/**
	 * Walks /proc and kills each process whose program path ends with gdbserver. Entries whose
	 * names are not numbers throw in parseInt and are skipped by the empty catch.
	 */
	private void killOldDebugger() {
		File proc = new File ("/proc");
		proc.listFiles(new FilenameFilter() {
			public boolean accept (File base_dir, String name) {
				try {
					int pid = Integer.parseInt(name);
					File f = new File(new File(base_dir, name), "cmdline");
					String cmdline = StreamUtility.readFile(f.getPath());
					// cmdline separates arguments with NUL characters, so the text before the
					// first one is the program path; text with no NUL is not treated as a
					// debugger.
					int cmdline_len = cmdline.indexOf(0);
					boolean isDebugger =
						cmdline_len >= 0 && cmdline.substring(0, cmdline_len).
							endsWith("gdbserver");

					if (isDebugger) {
						D2(logname, "killing old debugger. pid = " + pid);
						Process.killProcess(pid);
					}
				} catch (Exception ex) {
				}
				// Always false: the filter is used only to visit each entry, not to collect any.
				return false;
			}
		});
	}

	/**
	 * Loads both tables once and keeps them until reInit clears the built-in one; the native
	 * library is loaded first when it is not yet fully loaded. The SD-card table is searched first
	 * and the built-in one only when it has no match. Returns null when neither has the locale.
	 */
	private static String locale2LanguageKey(String locale) {
		if (oslangcodes_ini_builtin == null) {
			if (!NNG_FullyLoaded) {
				NNG.reInit();
			}
			try {
				oslangcodes_ini_builtin = StreamUtility.readFile(anApplication, R.raw.oslangcodes);
			} catch (Exception e) {
				D1(logname, "locale2LanguageKey", e);
			}
			try {
				// Reset before reading so a failed read leaves it empty rather than keeping an
				// older file's text.
				oslangcodes_ini_content = "";
				oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir + "content/config/oslangcodes.ini");
			} catch (Exception e) {
				D5(logname, "locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
			}
		}
		// The template's placeholder is replaced by the quoted locale, with backslashes doubled
		// because replaceFirst treats them specially in a replacement. A line such as en_GB =
		// "xyz" then yields xyz as group 2; the quote is optional but must be paired through the
		// back-reference, and MULTILINE lets ^ match at every line.
		Pattern langcode_pattern = Pattern.compile("^\\s*aLanguage\\s*=\\s*(\"?)([^\"\\r\\n]*)\\1".replaceFirst("aLanguage", Pattern.quote(locale).replace("\\", "\\\\")), Pattern.MULTILINE);
		Matcher lcm = langcode_pattern.matcher(oslangcodes_ini_content);
		String languagekey = null;
		if (lcm.find()) {
			languagekey = lcm.group(2); // External file definition has precedence
		} else {
			lcm = langcode_pattern.matcher(oslangcodes_ini_builtin);
			if (lcm.find()) {
				languagekey = lcm.group(2);
			}
		}
		D5(logname, "locale2LanguageKey: " + locale + " = " + languagekey);
		return languagekey;
	}

	/**
	 * False until saveCurrentLocale has stored a locale to compare with.
	 */
	public static boolean localeHasBeenChanged() {
		return (null != savedOSLocale) && !savedOSLocale.equals(getOSLocale());
	}

	public static void logBuild() {
		D3("Application:logBuild", "BOARD = " + Build.BOARD);
		D3("Application:logBuild", "BRAND = " + Build.BRAND);
		D3("Application:logBuild", "DEVICE = " + Build.DEVICE);
		D3("Application:logBuild", "DISPLAY = " + Build.DISPLAY);
		D3("Application:logBuild", "FINGERPRINT = " + Build.FINGERPRINT);
		D3("Application:logBuild", "HOST = " + Build.HOST);
		D3("Application:logBuild", "ID = " + Build.ID);
		D3("Application:logBuild", "MODEL = " + Build.MODEL);
		D3("Application:logBuild", "PRODUCT = " + Build.PRODUCT);
		D3("Application:logBuild", "TAGS = " + Build.TAGS);
		D3("Application:logBuild", "TIME = " + Build.TIME);
		D3("Application:logBuild", "TYPE = " + Build.TYPE);
		D3("Application:logBuild", "USER = " + Build.USER);
		D3("Application:logBuild", "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
		D3("Application:logBuild", "VERSION.RELEASE = " + Build.VERSION.RELEASE);
		D3("Application:logBuild", "VERSION.SDK = " + Build.VERSION.SDK);
	}

	/**
	 * Builds "HH:mm:ss " when logcat_date is set plus "(th=id) " when logcat_thread is set, e.g.
	 * "14:03:07 (th=5) "; with neither it is empty.
	 */
	private final static String logDate () {
		String prefix = "";
		if (Config.logcat_date) {
			synchronized (logDateFormat) {
				prefix = logDateFormat.format(new Date());
			}
		}
		if (Config.logcat_thread) {
			prefix += "(th=" + NNGThread.getCurrentThreadId() + ") ";
		}
		return prefix;
	}

	/**
	 * Clearing the cached tables makes the next language lookup reread them after the config
	 * reload.
	 */
	public static void reInit() {
		oslangcodes_ini_builtin = null;
		oslangcodes_ini_content = "";
		Config.reload(1);
		NNG.reInit();
	}

	/**
	 * Always returns true after storing the current locale.
	 */
	public static boolean saveCurrentLocale() {
		savedOSLocale = getOSLocale();
		return true;
	}

	/**
	 * Dumps the bundled sentinel resource to the log at level 3; failures are logged, not thrown.
	 */
	public static void sentinelLog (Resources res) {
		InputStream std_rf = null;
		try{
			int bufsize = 4096;
			std_rf = res.openRawResource(R.raw.sentinel);
			byte[] bytes = StreamUtility.readInputStream(std_rf, bufsize);
			D3(logname, "sentinelLog:\n" + new String(bytes));

		} catch(Exception ex){ 
			D2(logname, "sentinelLog: " + ex.getMessage());
		} finally {
			if (std_rf != null) {
				try {
					std_rf.close();
				}
				catch(IOException exx) {
					D2(logname, exx.getMessage());
				}
			}
		}
	}

	/**
	 * True only when the bundled sentinel and serverFolder's sentinel.txt compare equal; a missing
	 * file gives false with a level-3 note, and other errors are logged at level 1.
	 */
	public static boolean sentinelMatch(Resources res) {
		InputStream std_rf = null;
		InputStream tmp_rf = null;
		boolean result = false;
		try{
			std_rf = res.openRawResource(R.raw.sentinel);
			tmp_rf = new FileInputStream(Config.serverFolder + "sentinel.txt");
			result = StreamUtility.compareFiles (std_rf, tmp_rf);
		} catch(FileNotFoundException ex){ 
			D3(logname, "sentinelMatch: false");
		} catch(Exception ex){ 
			D1(logname, "sentinelMatch:", ex);
		} finally {
			if (std_rf != null) {
				try {
					std_rf.close();
				}
				catch(IOException exx) {
					D2(logname, exx.getMessage());
				}
			}
			if (tmp_rf != null) {
				try {
					tmp_rf.close();
				}
				catch(IOException exx) {
					D2(logname, exx.getMessage());
				}
			}
		}
		return result;
	}

	public static void setBootTime(long value) {
		synchronized(shortLock) {
			Application.bootTime = value;
		}
	}

	public static void setIgoActivity(IgoActivity igoActivity) {
		synchronized(shortLock) {
			Application.theIgoActivity = igoActivity;
		}
	}

	public static void setInsertSDCard(InsertSDCard value) {
		synchronized(shortLock) {
			Application.theInsertSDCard = value;
		}
	}

	public static void setMapView(IMapView mapView) {
		synchronized(shortLock) {
			Application.theMapView = mapView; 
		}
	}

	/**
	 * Starting records the current time; ending clears it and wakes every thread blocked in
	 * waitMediaScanning.
	 */
	public static void setMediaScanning(boolean isActive) {
		synchronized (shortLock) {
			Application.mediascanning_timestamp = isActive
					? SystemClock.elapsedRealtime() : 0;
		}
		if (!isActive) {
			synchronized (mediascanning_event) {
				mediascanning_event.notifyAll();
			}
		}
	}

	/**
	 * soundPlayer is set in onCreate, so this relies on onCreate having run.
	 */
	public static void setMuted(boolean isMuted) {
		getTTSSpeaker().setMuted(isMuted);
		soundPlayer.setMuted(isMuted);
	}

	/**
	 * Stores the inverse: a cleared notification means none is pending.
	 */
	public synchronized static void setSDNotificationCleared(boolean value) {
		Application.hasPendingSDNotification = !value;
	}

	/**
	 * Keeps the caller's array itself, then notifies the server outside the lock.
	 */
	public static void setSatellites(int[] data) {
		synchronized(shortLock) {
			satellites = data;
		}
		ServerRunner.onSatellitesChanged();
	}

	/**
	 * Does nothing unless android/setup_audio_path is true; then it sets normal mode, applies the
	 * Bluetooth SCO and A2DP settings from config and sets the routing, logging each value before
	 * and after.
	 */
	public static void setupAudioPath(final AudioManager audioManager) {
		if (Config.getBool("android", "setup_audio_path", false)) {
			int mode = AudioManager.MODE_NORMAL;
			audioManager.setMode(mode);

			D3(logname, "SCO BT before: " + audioManager.isBluetoothScoOn());
			audioManager.setBluetoothScoOn(Config.getBool("android", "bt_sco_on", false));
			D3(logname, "SCO BT after: " + audioManager.isBluetoothScoOn());

			D3(logname, "AMD BT before: " + audioManager.isBluetoothA2dpOn());
			audioManager.setBluetoothA2dpOn(Config.getBool("android", "bt_a2dp_on", true));
			D3(logname, "AMD BT after: " + audioManager.isBluetoothA2dpOn());

			D3(logname, "SCO Routing before: " + audioManager.getRouting(mode));

			// The 0x10 bit is always set, so a configured 0x02 becomes 0x12 and the default stays
			// 0x10.
			int route = Config.getInt("android", "bt_route", 0x10) | 0x10;
			audioManager.setRouting(mode, route, -1);
			D3(logname, "SCO Routing after: " + audioManager.getRouting(mode));
		}
	}

	/**
	 * Acts only when the wanted state differs from the recorded one, so repeated calls neither
	 * post nor cancel twice. Tapping the notification opens InsertSDCard's default action, and
	 * dismissing it sends its clear action.
	 */
	private static void showSDNotification(final boolean state) {
		NotificationManager mNM = (NotificationManager) anApplication.getSystemService(Context.NOTIFICATION_SERVICE);

		if(isThereSDNotification() != state) {
			if(state) {
				CharSequence tickerText = anApplication.getString(R.string.sdcard_missing);
				CharSequence contentText = tickerText;
				Notification notification = new Notification(R.drawable.sbicon, tickerText, 0);

				Intent notificationIntent = new Intent(InsertSDCard.ACTION_DEFAULT);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_FROM_BACKGROUND);
				PendingIntent contentIntent = PendingIntent.getActivity(anApplication, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;

				Intent deleteNotificationIntent = new Intent(InsertSDCard.ACTION_CLEAR);
				deleteNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_FROM_BACKGROUND);
				PendingIntent deleteIntent = PendingIntent.getActivity(anApplication, 0, deleteNotificationIntent, 0);
				notification.deleteIntent = deleteIntent;

				// No default sound, vibration or lights.
				notification.defaults = 0;
				notification.setLatestEventInfo(anApplication, anApplication.getString(R.string.app_name),
						contentText, contentIntent);
				mNM.notify(NOTIFY_ID_MISSING_SDCARD, notification);
			} else {
				mNM.cancel(NOTIFY_ID_MISSING_SDCARD);
			}
			Application.hasPendingSDNotification = state;
		}
	}

	/**
	 * Starts sensors only when gps/sensors_on is true.
	 */
	public static void startSensors() {
		if (Config.getBool("gps", "sensors_on", false)) {
			Application.getSensorUtility().startSensors();
		}
	}

	/**
	 * Never creates the utility just to stop it; stopSensors is called after the lock is released.
	 */
	public static void stopSensors() {
		SensorUtility ssu;
		synchronized(shortLock) {
			ssu = theSensorUtility;
			if (ssu == null) {
				return;
			}
		}
		ssu.stopSensors();
	}

	/**
	 * Waits up to the rest of the scan timeout unless a scan end wakes it first. For example, a
	 * scan started at 100000 ms with the 20000 ms default and now at 105000 waits up to 15000 ms;
	 * no active scan or an expired timeout means no wait.
	 */
	public static void waitMediaScanning() {
		long millis = 0;
		synchronized(shortLock) {
			final long now = SystemClock.elapsedRealtime();
			if (mediascanning_timestamp > 0) {
				millis = Config.getInt("android", "mediascanning_timeout", 20000);
				// remaining time until the scanning timeout expires
				millis = (mediascanning_timestamp + millis) - now;
			}
		}
		if (0 < millis) {
			synchronized(mediascanning_event) {
				try { mediascanning_event.wait(millis); } catch (InterruptedException x) {}
			}
		}
	}

	public void alert(int message_res_id) {
		final String message = this.getResources().getString(message_res_id);
		alert(message);
	}

	/**
	 * Starts the alert activity in a new task with the message as EXTRA_TEXT; SINGLE_TOP reuses it
	 * when it is already on top.
	 */
	public void alert(String message) {
		D3(logname, "alert: " + message);
		final Intent anIntent = new Intent(WarnerBrothers.ACTION_DEFAULT);
		anIntent.setPackage(getPackageName());
		anIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		anIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(anIntent);
	}

	/**
	 * Adds at most three buttons and stops at the first null or empty action, so ("OK", "",
	 * "Cancel") gives one button; NofUserButtons carries the count.
	 */
	public void alert(String message, int clientId, String intentName, int timeout, String... actions) {
		D3(logname, "alert: " + message);
		final Intent anIntent = new Intent(WarnerBrothers.ACTION_DEFAULT);
		anIntent.setPackage(getPackageName());
		anIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		anIntent.putExtra(Intent.EXTRA_TEXT, message);
		anIntent.putExtra("ClientId", clientId);
		anIntent.putExtra("Intent", intentName);
		anIntent.putExtra("Timeout", timeout);
		int nofActions = 0;
		for(String action : actions) {
			if((null != action) && !action.equals("")) {
				nofActions++;
				anIntent.putExtra("Button" + nofActions, action);
				if(nofActions == 3) {
					break;
				}
			} else {
				break;
			}
		}
		anIntent.putExtra("NofUserButtons", nofActions);
		startActivity(anIntent);
	}

	/**
	 * Does nothing when no timer is pending; an IllegalStateException from cancel is ignored.
	 */
	public void cancelStartupTimeout() {
		try {
			if (startupTimeoutTimer != null) {
				startupTimeoutTimer.cancel();
				startupTimeoutTimer = null;
			}
		}
		catch (IllegalStateException x) {}
	}

	/**
	 * Sets the server folder under the private data directory and uses it as the start directory,
	 * then logs the sentinel and checks the card without notifying. When Config.gdb is set it
	 * first unpacks the debugger, kills old instances, loads the native library, launches
	 * gdbserver attached to this process on port 1234 and sleeps to let it attach. super.onCreate
	 * runs last.
	 */
	@Override
	public void onCreate() {
		D3(logname, "onCreate");

		Config.serverFolder = Environment.getDataDirectory() + "/data/" + getPackageName() + "/";
		Config.serverStartDir = Config.serverFolder;

		sentinelLog(getResources());

		checkForSDCard(false);

		soundPlayer = getSoundInstance();

		if(Config.gdb) {
			try{
				DataInstaller.unpackDebugger(getResources());
				killOldDebugger();
				D3(logname, "native load start");
				if(!NNG_FullyLoaded) {
					NNG.reInit();
				}
				D3(logname, "native load done, waiting for debugger...");
				Runtime.getRuntime().exec(new String[] {Config.serverFolder + "gdbserver", ":1234", "--attach", ""+Process.myPid()});
				// Waits android/wait_for_gdbserver ms, default 60000, on the main thread.
				Thread.sleep(Config.getInt("android", "wait_for_gdbserver", 60000));
				D3(logname, "debugger wait done");
			} catch(Exception ex){
				D3(logname, ex.getMessage());
			}
		}
		super.onCreate();
	}

	/**
	 * Shows the startup_timeout alert after 60000 ms unless cancelStartupTimeout runs first; each
	 * call creates a new Timer.
	 */
	public void setStartupTimeout() {
		startupTimeoutTimer = new Timer();
		int timeout = 60000;
		startupTimeoutTimer.schedule(new TimerTask() {
			public void run() {
				Application.this.startupTimeoutPopup();
			}
		}, timeout);
	}

	void startupTimeoutPopup() {
		alert(getString(R.string.startup_timeout));
	}
}
