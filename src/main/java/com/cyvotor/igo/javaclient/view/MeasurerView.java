/*
 * detectScreenSizes reads the default display and stores two Points, one per orientation. The
 * getters hand out copies under the class lock, so callers cannot change the stored sizes.
 */
package com.cyvotor.igo.javaclient.view;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

import com.cyvotor.igo.javaclient.Application;

/**
 * Measures the display once and keeps its size in both orientations: portrait with the shorter
 * side as width, landscape with the longer one.
 */
public final class MeasurerView {
	private final static String logname = "MeasurerView";

	/**
	 * Both stay null until a detection succeeds, and are always set together.
	 */
	private static Point portraitSize = null;
	private static Point landscapeSize = null;

	private MeasurerView() {
	}

	/**
	 * False when the display reports no size; the sizes are then left as they were.
	 */
	public static synchronized boolean detectScreenSizes(Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();
		// These follow the current rotation, so taking min and max makes the result the same in
		// either orientation.
		final int w = display.getWidth();
		final int h = display.getHeight();
		if (w <= 0 || h <= 0) {
			Application.D2(logname, "detectScreenSizes: display reports " + w + "x" + h);
			return false;
		}
		// E.g. 800x480 read in landscape gives portrait 480x800 and landscape 800x480; a square
		// screen gives two equal points.
		portraitSize = new Point(Math.min(w, h), Math.max(w, h));
		landscapeSize = new Point(Math.max(w, h), Math.min(w, h));
		Application.D4(logname, "detectScreenSizes: portrait " + portraitSize + ", landscape " + landscapeSize);
		return true;
	}

	/** a copy of the measured portrait size, or null before detectScreenSizes succeeded */
	public static synchronized Point getPortraitSize() {
		return (portraitSize == null) ? null : new Point(portraitSize);
	}

	/** a copy of the measured landscape size, or null before detectScreenSizes succeeded */
	public static synchronized Point getLandscapeSize() {
		return (landscapeSize == null) ? null : new Point(landscapeSize);
	}
}
