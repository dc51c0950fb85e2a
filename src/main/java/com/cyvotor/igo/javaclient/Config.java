/*
 * Loads sys.txt into a section to key to value map and copies the values the Java side uses into
 * public static fields. Callers read plain fields, while getString, getBool and getInt still reach
 * any key in the file. The static block runs reload once when the class is first touched. Each
 * later reload replaces the whole map and rewrites every field, falling back to the field's
 * default when a key is missing or malformed. parse builds the map, parseValue strips quotes and
 * trailing comments, and the typed getters convert strings with their own fallbacks.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Java side's settings, read from sys.txt in the user's folder (sdcardDir).
 * The file is INI-like: "[section]" lines, "key=value" lines, whole-line comments starting with
 * ';' or '#'. A value in double quotes ends at the closing quote; an unquoted value ends at a ';'
 * or '#' that follows white space. Section and key names are not case sensitive. Booleans are
 * 0/1/true/false/yes/no, integers decimal or 0x-hex. Lines that fit none of these are logged and
 * skipped; a missing or unreadable file leaves every default.
 * reload() re-reads the file and refreshes each static field below from the key of its own name:
 * logging fields from [debug], display fields from [rawdisplay], audio from [sound], GPS from
 * [gps], the rest from [android].
 */
public final class Config {
	private final static String logname = "Config";

	public final static String SYS_TXT = "sys.txt";

	// paths: serverFolder and serverStartDir are set by Application.onCreate
	public static String serverFolder = null;
	public static String serverStartDir = null;
	/**
	 * Ends in a slash, so the names appended to it here and in translatePath need none.
	 */
	public static String sdcardRoot = Environment.getExternalStorageDirectory() + "/";
	public static String sdcardDir = sdcardRoot + "igo/";
	/**
	 * Falls back to this class's package name when the class is loaded before Application has an
	 * instance.
	 */
	public static String packageName = (Application.anApplication != null)
			? Application.anApplication.getPackageName() : Config.class.getPackage().getName();

	// defaults the callers pass to getString/getBool themselves
	public final static boolean IMD_app_mute = true;
	public final static String IMD_wrapped_muting_device = "android";
	public final static String IMD_category = "";
	public final static String IMD_component = "";
	public final static String IMD_start_action = "com.cyvotor.igo.javaclient.MUTE_START";
	public final static String IMD_stop_action = "com.cyvotor.igo.javaclient.MUTE_STOP";
	public final static String IMD_exit_action = "com.cyvotor.igo.javaclient.EXIT";
	public final static String def_imei = null;
	public final static String def_locked_to = "";

	// [debug]
	public static boolean debug = false;
	public static boolean gdb = false;
	public static int logcat_level = 3;
	public static int logcat_oslevel = 5;
	public static String logcat_tag = "iGO";
	public static String logcat_file = null;
	public static int logcat_file_delay = 0;
	public static boolean logcat_date = false;
	public static boolean logcat_thread = false;
	/** "(pid): " when [debug] logcat_pid is on, else ": "; goes between tag and text in the log file */
	public static String logcat_pid = ": ";
	/** subsystems whose engine lines are logged; empty means all */
	public static Set<String> logcat_debug_subsystems = Collections.emptySet();
	public static int log_fps = 0;

	// [rawdisplay]
	public static boolean fullscreen = false;
	public static int canvas_matrix_hack = 0;
	public static int mouse_matrix_hack = 0;
	public static boolean upside_down_bug = false;
	public static boolean fourway_orientable_device = false;
	public static int orientationchange_timeout = 1000;
	public static int paint_data_unavailable_timeout = 100;
	public static int dragprocesstime = 0;

	// [sound]
	public static int navigation_audio_stream = AudioManager.STREAM_MUSIC;

	// [gps]
	public static boolean accuracy_workaround = false;
	public static boolean check_gps_timestamp = false;
	public static int gps_lost_timeout = 10000;
	public static int horizontal_accuracy_treshold = 100;
	public static int network_jelre_fanyalodunk_timeout = 30000;
	/**
	 * Together with default_longitude, a value of 0,0 counts as unset for useDefaultLocation.
	 */
	public static double default_latitude = 0;
	public static double default_longitude = 0;

	// [android]
	public static int update_denied_timeout_foreground = 1000;
	public static int memorywatcher_timeout_foreground = 10000;
	public static int memorywatcher_timeout_background = 60000;
	public static int background_shutdown_timeout = 0;
	public static int background_shutdown_distance = 100;
	public static boolean wait_for_closing_igo = true;
	public static boolean getdeviceid_gemini = false;
	public static boolean enableInsertContactWithNewApi = true;
	/**
	 * Filled from a comma or space separated list in [android]; it is an empty array when the key
	 * is missing.
	 */
	public static String[] gravis71g_build_model_names = new String[0];

	/** section -> (key -> value), names in lower case; replaced as a whole by each reload */
	private static volatile Map<String, Map<String, String>> settings =
			new HashMap<String, Map<String, String>>();

	static {
		// Runs when the class is first used, so the fields hold the file's values before any
		// caller reads them. sdcardDir is already set here because static fields initialize in
		// text order above this block.
		reload(0);
	}

	private Config() {
	}

	/**
	 * Re-reads sdcardDir + "sys.txt" and refreshes the fields. stage only tells the log where in
	 * the start-up the reload happened.
	 */
	public static synchronized void reload(int stage) {
		// synchronized keeps two reloads from interleaving their field writes. The map is built
		// before any field is read, because every getter below reads settings.
		settings = parse(sdcardDir + SYS_TXT);

		debug = getBool("debug", "debug", false);
		gdb = getBool("debug", "gdb", false);
		logcat_level = getInt("debug", "logcat_level", 3);
		logcat_oslevel = getInt("debug", "logcat_oslevel", 5);
		logcat_tag = getString("debug", "logcat_tag", "iGO");
		logcat_file = getString("debug", "logcat_file", null);
		logcat_file_delay = getInt("debug", "logcat_file_delay", 0);
		logcat_date = getBool("debug", "logcat_date", false);
		logcat_thread = getBool("debug", "logcat_thread", false);
		logcat_pid = getBool("debug", "logcat_pid", false) ? "(" + Process.myPid() + "): " : ": ";
		// An empty or missing value splits to no names, which gives the empty set meaning every
		// subsystem is logged.
		logcat_debug_subsystems = Collections.unmodifiableSet(
				new HashSet<String>(Arrays.asList(split(getString("debug", "logcat_debug_subsystems", "")))));
		log_fps = getInt("debug", "log_fps", 0);

		fullscreen = getBool("rawdisplay", "fullscreen", false);
		canvas_matrix_hack = getInt("rawdisplay", "canvas_matrix_hack", 0);
		mouse_matrix_hack = getInt("rawdisplay", "mouse_matrix_hack", 0);
		upside_down_bug = getBool("rawdisplay", "upside_down_bug", false);
		fourway_orientable_device = getBool("rawdisplay", "fourway_orientable_device", false);
		orientationchange_timeout = getInt("rawdisplay", "orientationchange_timeout", 1000);
		paint_data_unavailable_timeout = getInt("rawdisplay", "paint_data_unavailable_timeout", 100);
		dragprocesstime = getInt("rawdisplay", "dragprocesstime", 0);

		navigation_audio_stream = getInt("sound", "navigation_audio_stream", AudioManager.STREAM_MUSIC);

		accuracy_workaround = getBool("gps", "accuracy_workaround", false);
		check_gps_timestamp = getBool("gps", "check_gps_timestamp", false);
		gps_lost_timeout = getInt("gps", "gps_lost_timeout", 10000);
		horizontal_accuracy_treshold = getInt("gps", "horizontal_accuracy_treshold", 100);
		network_jelre_fanyalodunk_timeout = getInt("gps", "network_jelre_fanyalodunk_timeout", 30000);
		default_latitude = getDouble("gps", "default_latitude", 0);
		default_longitude = getDouble("gps", "default_longitude", 0);

		update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", 1000);
		memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", 10000);
		memorywatcher_timeout_background = getInt("android", "memorywatcher_timeout_background", 60000);
		background_shutdown_timeout = getInt("android", "background_shutdown_timeout", 0);
		background_shutdown_distance = getInt("android", "background_shutdown_distance", 100);
		wait_for_closing_igo = getBool("android", "wait_for_closing_igo", true);
		getdeviceid_gemini = getBool("android", "getdeviceid_gemini", false);
		enableInsertContactWithNewApi = getBool("android", "enableInsertContactWithNewApi", true);
		gravis71g_build_model_names = split(getString("android", "gravis71g_build_model_names", ""));

		Application.D4(logname, "reload(" + stage + "): " + settings.size() + " section(s) from " + sdcardDir + SYS_TXT);
	}

	/**
	 * Lower-cases both names because parse stored them lower-cased, so section "GPS" and key
	 * "Log_Record" find "gps" and "log_record". Returns def only when the section or key is
	 * absent; a "key=" line yields the empty string, not def.
	 */
	public static String getString(String section, String key, String def) {
		final Map<String, String> sect = settings.get(section.toLowerCase());
		if (sect == null) {
			return def;
		}
		final String value = sect.get(key.toLowerCase());
		return (value == null) ? def : value;
	}

	/**
	 * Only "1" and "0" are matched exactly, while true, yes, false and no ignore case. Anything
	 * else, such as "on", is logged and gives def.
	 */
	public static boolean getBool(String section, String key, boolean def) {
		final String value = getString(section, key, null);
		if (value == null) {
			return def;
		}
		if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
			return true;
		}
		if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
			return false;
		}
		Application.D3(logname, "[" + section + "] " + key + ": not a boolean: " + value);
		return def;
	}

	public static int getInt(String section, String key, int def) {
		final String value = getString(section, key, null);
		if (value == null) {
			return def;
		}
		try {
			// The sign is stripped first so a hex value can carry one: "-0x10" leaves digits
			// "0x10", which gives n 16 and a result of -16.
			final boolean neg = value.startsWith("-");
			final String digits = (neg || value.startsWith("+")) ? value.substring(1) : value;
			final long n = (digits.startsWith("0x") || digits.startsWith("0X"))
					? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits, 10);
			// Parsing into a long and then casting lets 32-bit hex masks through: "0xFFFFFFFF"
			// gives n 4294967295, which casts to -1.
			return (int) (neg ? -n : n);
		} catch (NumberFormatException e) {
			Application.D3(logname, "[" + section + "] " + key + ": not a number: " + value);
			return def;
		}
	}

	/**
	 * Accepts whatever Double.parseDouble does, exponents included; a bad value is logged and def
	 * returned.
	 */
	private static double getDouble(String section, String key, double def) {
		final String value = getString(section, key, null);
		if (value == null) {
			return def;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			Application.D3(logname, "[" + section + "] " + key + ": not a number: " + value);
			return def;
		}
	}

	/**
	 * A relative path is taken relative to the user's folder; an absolute one is kept.
	 */
	public static String translatePath(String path) {
		if (path.startsWith("/")) {
			return path;
		}
		// Relies on sdcardDir ending in a slash: "gps.log" becomes sdcardDir + "gps.log".
		return sdcardDir + path;
	}

	/**
	 * The first libEGL*.so (by name) in /system/lib/egl, then /system/lib; null when none.
	 */
	public static String find_libEGL() {
		for (String dir : new String[] {"/system/lib/egl", "/system/lib"}) {
			// A missing or unreadable directory lists as null and is skipped.
			final String[] names = new File(dir).list();
			if (names == null) {
				continue;
			}
			// Sorting makes the choice independent of the order File.list returns the names in.
			Arrays.sort(names);
			for (String name : names) {
				if (name.startsWith("libEGL") && name.endsWith(".so")) {
					return dir + "/" + name;
				}
			}
		}
		return null;
	}

	/**
	 * True when [gps] default_latitude or default_longitude sets a position other than 0,0.
	 */
	public static boolean useDefaultLocation() {
		// A position exactly at 0,0 cannot be chosen, since it counts as unset.
		return default_latitude != 0 || default_longitude != 0;
	}

	/** comma or white space separated list, empty entries dropped */
	private static String[] split(String list) {
		final String trimmed = list.trim();
		// For example " a, b  c," trims to "a, b  c," and splits to a, b, c. The trailing
		// separator adds no entry because String.split drops trailing empty strings.
		return trimmed.length() == 0 ? new String[0] : trimmed.split("[,\\s]+");
	}

	private static Map<String, Map<String, String>> parse(String filename) {
		final Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		final File file = new File(filename);
		// A missing file gives an empty map rather than null, so reload then takes every default.
		if (!file.isFile()) {
			return result;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Stays null until a valid [section] line appears. Key lines before it, or after a bad
			// section header, are logged and skipped.
			Map<String, String> section = null;
			int lineno = 0;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lineno++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[")) {
					final int end = line.indexOf(']');
					// "[]", "[ ]" and a line with no ']' (end -1) all give an empty name.
					final String name = (end > 1) ? line.substring(1, end).trim().toLowerCase() : "";
					if (name.length() == 0) {
						Application.D3(logname, filename + ":" + lineno + ": bad section, skipped: " + line);
						section = null;
						continue;
					}
					// A section named twice merges into one map, and a repeated key overwrites the
					// earlier value.
					section = result.get(name);
					if (section == null) {
						section = new HashMap<String, String>();
						result.put(name, section);
					}
					continue;
				}
				final int eq = line.indexOf('=');
				// eq > 0 also rejects a line starting with '=', which has no key.
				final String key = (eq > 0) ? line.substring(0, eq).trim().toLowerCase() : "";
				// parseValue returns null for an unclosed quote, which makes the line count as
				// bad.
				final String value = (eq > 0) ? parseValue(line.substring(eq + 1).trim()) : null;
				if (section == null || key.length() == 0 || value == null) {
					Application.D3(logname, filename + ":" + lineno + ": bad line, skipped: " + line);
					continue;
				}
				section.put(key, value);
			}
		} catch (IOException e) {
			Application.D2(logname, "reading " + filename + " failed, using defaults", e);
			// An I/O error part way through discards what was read, so a half-read file counts as
			// no file.
			result.clear();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Application.D3(logname, e.getMessage());
				}
			}
		}
		return result;
	}

	/** the value without quotes or trailing comment; null when a quote is not closed */
	private static String parseValue(String raw) {
		if (raw.startsWith("\"")) {
			// Anything after the closing quote is ignored: "a;b" ; c gives a;b.
			final int end = raw.indexOf('"', 1);
			return (end < 0) ? null : raw.substring(1, end);
		}
		// Starts at 1 so a value beginning with ';' is kept, and a comment mark counts only after
		// white space: "x;y" stays whole, while "5 ; five" gives "5".
		for (int i = 1; i < raw.length(); i++) {
			final char c = raw.charAt(i);
			if ((c == ';' || c == '#') && Character.isWhitespace(raw.charAt(i - 1))) {
				return raw.substring(0, i).trim();
			}
		}
		return raw;
	}
}
