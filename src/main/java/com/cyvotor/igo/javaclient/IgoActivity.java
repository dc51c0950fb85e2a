/*
 * Runs the main map screen of the application and ties the Android lifecycle to the NNG, server
 * and service layers. onCreate waits for storage, creates a keyguard lock, registers functors with
 * AndroidGo and picks the map sizes. A later loader thread reinitialises NNG, binds the service,
 * starts the server and processes the pending intent. Intents pass through registered processers
 * under mIntentLock. MessageBox blocks a worker thread on a one-element array until endDialog
 * fills it from the UI thread. onDestroy releases waiters, listeners, receivers and locks, and
 * stops the server only when finishing or after a locale change.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.IMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceFactory;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.igo.javaclient.view.MeasurerView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IgoActivity extends Activity {
	/**
	 * Latest created activity. onCreate destroys a previous one before replacing it, and onDestroy
	 * clears it only on the finishing or locale-change path.
	 */
	private static IgoActivity INSTANCE = null;

	/**
	 * Created in createLocks and replaced by a fresh, unacquired lock after each release. Guarded
	 * by shortLock.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * True once disableKeyguard has been called on the current mKeyguardLock and not yet undone by
	 * stopLocks.
	 */
	private boolean mKeyguardLockAcquired;
	/**
	 * Set by setScreenSizes when one orientation's size is zero. While it is set,
	 * lockCurrentOrientation and releaseFixedOrientation do nothing.
	 */
	private boolean mFixedOrientation;
	
	/**
	 * Portrait size chosen by setScreenSizes; mSize_x2 and mSize_y2 hold the rotated size. All
	 * four also fill the shutdown reason text.
	 */
	public int mSize_x;
	public int mSize_y;
	public int mSize_x2;
	public int mSize_y2;
	
	/**
	 * Tried in insertion order; the first processer that matches and returns true ends the search.
	 */
	private List<IIntentProcesser> mIntentProcessers =
			new ArrayList<IIntentProcesser>();
	private List<IReceiver> mReceivers = new ArrayList<IReceiver>();
	/**
	 * Keyed by request code, so adding a second handler for the same code replaces the first.
	 */
	private Map<Integer, IActivityResultHandler> mActivityResultHandlers =
			new HashMap<Integer, IActivityResultHandler>();
	/**
	 * Each listener is called once in onDestroy, after which the list is cleared.
	 */
	private List<OnActivityDestroyedListener> mOnDestroyedListeners =
			new ArrayList<OnActivityDestroyedListener>();

	@Override
	protected void onNewIntent(Intent intent) {
		Application.D4(logname, "onNewIntent: " + intent);
		// The intent is marked handled before it is stored, so the loader thread, which reads
		// mLatestReceivedIntent under the same lock, does not process it a second time.
		synchronized (mIntentLock) {
			intent.putExtra(INTENT_HANDLED, true);
			mLatestReceivedIntent = intent;
			Application.D3(logname, "onNewIntent");
			processIntent(intent, true);
			setIntent(intent);
		}
	}
	
	/**
	 * Returns true only when a matching processer reports success. The start-locks extra is
	 * checked on its own, whatever that result is.
	 */
	private boolean processIntent(Intent intent, boolean onCreate) {
		boolean success = false;
		Application.D3(logname, String.format(
				"processIntent: %s, flags = %d",
				intent.toString(), intent.getFlags()));
		for (IIntentProcesser processer: mIntentProcessers) {
			if (processer.matchesIntent(intent)) {
				if (processer.processIntent(intent)) {
					success = true;
					break;
				}
			}
		}

		// The token is random and created once per class load, so only intents built by
		// startInForeground in this process match it.
		if (START_LOCKS_TOKEN.equals(intent.getStringExtra(INTENT_STARTLOCKS))) {

			// Waits one second off the UI thread, then on the UI thread disables the keyguard,
			// asks to exit it and makes ResumeHandler retest after 1000 ms. An interrupt during
			// the sleep skips all of this.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							Application.D5(logname, "executing INTENT_STARTLOCKS");
							startLocks(true);
							KeyguardManager km = (KeyguardManager)Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
							km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {

								@Override
								public void onKeyguardExitResult(boolean success) {
									Application.D4(logname, "onKeyguardExitResult: success = " + success);

								}
							});
							ResumeHandler.INSTANCE.retest(1000);
						}
					});
				};
			}, "INTENT_STARTLOCKS").start();
		}
		Application.D3(logname, String.format("processIntent success: %b", success));
		return success;
	}

	/**
	 * new String gives a private monitor that is not shared with the interned literal.
	 */
	private final String shortLock = new String("shortLock");
	private static final String logname = "IgoActivity";

	private IMapView mapView = null;
	private boolean destroyed = false;
	static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";
	/**
	 * 128 random bits written in hexadecimal.
	 */
	private static final String START_LOCKS_TOKEN = new BigInteger(128, new SecureRandom()).toString(16);
	private Intent mLatestReceivedIntent = null;
	static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";
	/**
	 * Monitor that pairs onNewIntent with the loader thread's read of mLatestReceivedIntent.
	 */
	final String mIntentLock = "IntentLock";
	private ProgressDialog progressDialog = null;
	/**
	 * Dialog ids shared by showDialog, onCreateDialog and removeDialog.
	 */
	private static final int DIALOG_ABORTRETRYIGNORE = 1;
	private static final int DIALOG_OK = 2;
	private static final int DIALOG_OKCANCEL = 3;
	private static final int ICON_OK = R.drawable.appicon;
	private static final int ICON_OKCANCEL = R.drawable.appicon;
	private static final int ICON_ABORTRETRYIGNORE = R.drawable.appicon;
	/**
	 * Set on the UI thread just before showDialog. onCreateDialog reads the message and title, and
	 * endDialog writes the result into dialogRet.
	 */
	private String dialogMsg;
	private String dialogTitle;
	private int dialogRet[];

	/**
	 * Result arrays of MessageBox callers that are blocked in wait(). Worker threads add to it
	 * while onDestroy iterates it on the UI thread, hence the concurrent set.
	 */
	private Set<Object> mStuckWaiters = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());

	protected IMutingDevice mMutingDevice = null;

	public static boolean hasHardwareHomeAndBackButton() {
		// Defaults to true when the config key is missing.
		return Config.getBool("android", "has_physical_home_button", true);
	}

	public int MessageBox(int msg, String title, int mb_opts) {
		// Resolves the string resource and delegates to the String overload.
		return MessageBox(getResources().getString(msg), title, mb_opts);
	}

	private ServiceRunner serviceRunner;

	public IgoActivity() {
		super();
		Application.D5(logname, "IgoActivity");
		// The runner is bound at the end of loading and unbound in onDestroy when the app exits.
		serviceRunner = new ServiceRunner(this);
	}

	/* **** This part tries to properly show the messages with separate threads **** */
	public int MessageBox(final String msg, String title, int mb_opts) {
		// Blocks the caller until the user answers, so it must not run on the UI thread, which has
		// to build the dialog meanwhile.
		if(title == null)
			title = getResources().getString(R.string.app_name);

		Application.D3(logname, "MessageBox: ["+ title + "] " + msg);
		// Bit 0x02 is tested before 0x01, so 0x03 gives abort/retry/ignore. Any other non-zero
		// value, such as 4, logs and returns 3 without showing anything; 0 gives the OK dialog.
		int id = DIALOG_OKCANCEL;
		if(mb_opts == 0)
			id = DIALOG_OK;
		else if((mb_opts & 0x02)!=0)
			id = DIALOG_ABORTRETRYIGNORE;
		else if((mb_opts & 0x01)!=0)
			id = DIALOG_OKCANCEL;
		else
		{
			Application.D2(logname, "MessageBox: mb_opts = " + mb_opts);
			return id;
		}

		// The one-element array is both the result slot and the monitor that the caller waits on.
		final int ret[] = new int[1];
		final int f_id = id;
		final String f_title = title;
		runOnUiThread(new Runnable() {
			public void run() {
				dialogMsg = msg;
				dialogTitle = f_title;
				dialogRet = ret;
				Application.D5(logname, "MessageBox.showDialog");
				showDialog(f_id);
			}
		});
		// Results are OK 1, Cancel 2, Abort 3, Retry 4 and Ignore 5; an interrupt returns 4. A
		// release from onDestroy leaves ret[0] at 0, so the caller gets 0.
		synchronized(ret) {
			try {
				mStuckWaiters.add(ret);
				ret.wait();
			} catch (InterruptedException e) {
				return 4;
			} finally {
				mStuckWaiters.remove(ret);
			}
			Application.D5(logname, "MessageBox returns " + ret[0]);
			return ret[0];
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Application.D5(logname, "onCreateDialog");
		Dialog dialog;
		switch(id) {
		// A back-key cancel counts as IGNORE (5).
		case DIALOG_ABORTRETRYIGNORE: 
			dialog = new AlertDialog.Builder(this) 
			.setIcon(R.drawable.appicon) 
			.setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 3);
				}
			}) 
			.setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 4);
				}
			}) 
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					endDialog(dialog, id, 5);
				}
			}) 
			.setPositiveButton("IGNORE", new DialogInterface.OnClickListener() { 
				@Override	

				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 5);
				}
			}) 
			.setMessage(dialogMsg) 
			.setTitle(dialogTitle) 
			.create(); 
			break;
		// Cancelling the OK dialog gives 2, while the button gives 1.
		case DIALOG_OK:
			dialog = new AlertDialog.Builder(this) 
			.setIcon(ICON_OK)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					endDialog(dialog, id, 2);
				}
			}) 
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				@Override	
				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 1);
				}
			}) 
			.setMessage(dialogMsg) 
			.setTitle(dialogTitle)
			.create();
			break;

		case DIALOG_OKCANCEL:
			dialog = new AlertDialog.Builder(this) 
			.setIcon(ICON_OKCANCEL)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 1);
				}
			}) 
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endDialog(dialog, id, 2);
				}
			}) 
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					endDialog(dialog, id, 2);
				}
			}) 
			.setMessage(dialogMsg) 
			.setTitle(dialogTitle)
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Fills the result of the MessageBox call that showed this dialog and wakes it. Removing the
	 * dialog makes the next showDialog with this id rebuild it.
	 */
	protected void endDialog(DialogInterface dialog, int dialogId, int ret) {
		Application.D5(logname, "endDialog");

		synchronized(dialogRet) {
			dialogRet[0] = ret;
			dialogRet.notify();
		}
		removeDialog(dialogId);
	}

	/* **** End of first part **** */

	private void registerFunctors() {
		// Method names are passed as strings and must stay in step with the public methods of this
		// class. When android.register_functors is false, nothing is registered.
		if(Config.getBool("android", "register_functors", true)) {
			AndroidGo go = AndroidGo.getInstance();
			go.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
			go.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
			go.registerFunctor("android.goToHomeScreen", this, "goToHomeScreen");
			go.registerFunctor("android.getmapviewdimensions", this, "getMapViewDimensions");
			go.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
			go.registerFunctor("android.startExternalApp", this, "startApp");
			go.registerFunctor("android.throwshutdownreasonexception", this, "throwShutdownReasonException");
		}
	}


	public void uiWantGpsListener(int wantGpsListener){

	Application.D5(logname, "uiWantGpsListener: " + wantGpsListener);
	// Any non-zero value means true.
	ServerRunner.uiWantGpsListener(wantGpsListener == 0?false:true );
	}

	public void uiMoveTaskToBack(){

	Application.D5(logname, "uiMoveTaskToBack");
		// The true argument moves the whole task back even when this activity is not its root.
		moveTaskToBack(true);
	}

	/**
	 * Opens the home screen in a new task. If no home activity exists, the call silently does
	 * nothing.
	 */
	public void goToHomeScreen() {
		Application.D5(logname, "goToHomeScreen");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Reports 1 for landscape and 0 otherwise, which is the reverse of getCurrentOrientation's
	 * encoding.
	 */
	private void setOrientation(int orientation) {
		Application.D5(logname, "setOrientation: " + orientation);
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				ServerRunner.OrientationChanged(1);
				break;

			default:
				ServerRunner.OrientationChanged(0);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Application
				.D4(logname, "onConfigurationChanged: " + newConfig);
		Application.D5(logname, "onConfigurationChanged: BEGIN");
		super.onConfigurationChanged(newConfig);
		Application.D5(logname, "onConfigurationChanged: MIDDLE");
		setOrientation(newConfig.orientation);
		Application.D5(logname, "onConfigurationChanged: END");
	}

	/**
	 * getCurrentOrientation returns 1 for portrait, so this pins whichever orientation is current.
	 */
	public void lockCurrentOrientation() {
		if (!mFixedOrientation)
			setRequestedOrientation(getCurrentOrientation() == 1 ?
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Unlocks rotation and reports it in setOrientation's encoding: a current 1 (portrait) is sent
	 * as 0.
	 */
	public void releaseFixedOrientation() {
		if (!mFixedOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			ServerRunner.OrientationChanged(getCurrentOrientation() == 1 ? 0 : 1);
		}
	}

	public static boolean isHoneyComb() {
		// True only for API levels 11 through 13.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2));
	}

	public static boolean isTablet() {
		return (isHoneyComb() || Config.getBool("android", "tablet", false));
	}

	public int getStatusbarHeight() {
		// Tablets report no status bar; their bar height comes from getSystemBarHeight instead.
		return isTablet() ? 0 : getStatusbarHeightInternal();
	}

	/**
	 * Returns 0 except on tablets, which use the platform's system_bar_height dimension. On
	 * Honeycomb without that dimension, they fall back to the status bar height.
	 */
	public int getSystemBarHeight(final boolean vertical) {
		int result = 0;
		if (isTablet()) {
			int resourceId = Resources.getSystem().getIdentifier("system_bar_height", "dimen", "android");
			if (resourceId == 0 && IgoActivity.isHoneyComb()) {
				result = getStatusbarHeightInternal();
			}
			else if (resourceId != 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	/**
	 * Uses the platform's status_bar_height dimension. If it is missing, the lookup throws or it
	 * yields 0, the height is estimated as 25 dp: at 240 dpi, ceil(25*240/160) = ceil(37.5) = 38.
	 */
	private int getStatusbarHeightInternal() {
		int result = 0;
		try {
			int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId != 0) {
				result = getResources().getDimensionPixelSize(resourceId);
				Application.D3(logname, "getStatusbarHeight() fetched " + result + " from internal interface");
			}
		}
		catch (Exception e) {
		}
		if (result == 0) {
			int dpi;
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			dpi = metrics.densityDpi;
			result = (int) Math.ceil(25 * dpi / 160f);
			Application.D3(logname, "getStatusbarHeight() calculated " + result + " from display density (dpi)");
		}
		return result;
	}

	public Point getDisplayResolution() {
		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		// On tablets without hardware home and back buttons, the reported height leaves out the
		// system bar, so it is added back.
		return isTablet() && !hasHardwareHomeAndBackButton() ?
				new Point(width, height + getSystemBarHeight(true)) :
					new Point(width, height);
	}

	/**
	 * false swaps the axes to describe the rotated screen; both cases then subtract the system bar
	 * from the height. Example: 800x1280 with a 48 px bar gives 800x1232 vertically and 1280x752
	 * otherwise.
	 */
	public Point getAvailableScreenSize(final boolean vertical) {
		Point d = getDisplayResolution();
		if (!vertical) {
			int tmp = d.x;
			d.x = d.y;
			d.y = tmp;
		}
		d.y -= getSystemBarHeight(vertical);
		return d;
	}

	/**
	 * rawdisplay.screen_xy chooses the sizes: "detect" uses MeasurerView's measurements, "auto"
	 * (the default) derives them from the display minus bars, and any other value is parsed as a
	 * list of rules.
	 */
	private void setScreenSizes() {
		Point d = getDisplayResolution();
		int w = d.x;
		int h = d.y;

		if (w%2 !=0 || h%2 !=0){
			Application.D2(logname, "setScreenSizes: odd display size reported by getDisplayResolution(): (" + w + "x" + h + "), correcting");
			// Rounds each dimension up to even: 481 becomes 482/2*2 = 482, and an even 480 stays
			// 481/2*2 = 480.
			w = (w + 1) / 2 * 2;
			h = (h + 1) / 2 * 2;
		}

		Application.D3(logname, String.format("setScreenSizes: Display: width=%d height=%d", w, h));

		int x = 0;
		int y = 0;
		int rot_x = 0;
		int rot_y =0;

		String screen_xy = Config.getString("rawdisplay", "screen_xy", "auto");

		if(screen_xy.equalsIgnoreCase("detect")){

			Point dspv = MeasurerView.getPortraitSize();
			x = dspv.x;
			y = dspv.y;

			Point dspl = MeasurerView.getLandscapeSize();
			rot_x = dspl.x;
			rot_y = dspl.y;

		} else if(screen_xy.equalsIgnoreCase("auto")) {

			Point dspv = getAvailableScreenSize(true);
			x = dspv.x;
			y = dspv.y;

			if (x%2 !=0 || y%2 !=0){
				Application.D2(logname, "setScreenSizes: odd size reported by getAvailableScreenSize(true): (" + x + "x" + y + "), correcting");
				// Adds 1 to an odd size only, e.g. 1231 becomes 1232.
				x = x + (x%2 != 0 ? 2 - x%2 : 0);
				y = y + (y%2 != 0 ? 2 - y%2 : 0);
			}

			Point dspl = getAvailableScreenSize(false);
			rot_x = dspl.x;
			rot_y = dspl.y;

			if (rot_x%2 !=0 || rot_y%2 !=0){
				Application.D2(logname, "setScreenSizes: odd size reported by getAvailableScreenSize(false): (" + rot_x + "x" + rot_y + "), correcting");
				rot_x = rot_x + (rot_x%2 != 0 ? 2 - rot_x%2 : 0);
				rot_y = rot_y + (rot_y%2 != 0 ? 2 - rot_y%2 : 0);
			}

			if (!Config.fullscreen) {
				// subtract the status bar height from the available heights
				int statusBarHeight = getStatusbarHeight();
				y -= statusBarHeight;
				rot_y -= statusBarHeight;
			}

		} else {

			// Starts from the global flag; a matching rule may override it.
			boolean fullscreen = Config.fullscreen;

			boolean isSwapped = false;
			if (w < h) {
				// ensure that width >= height
				isSwapped = true;
				int tmp = h; h = w; w = tmp;
			}
			// Each entry reads reqW_reqH:x x y/rotX x rotY, with an optional ":fullscreen", e.g.
			// 800_480:480x752/800x432:fullscreen.
			String[] screenSizes = screen_xy.split(",");
			Pattern pattern = Pattern.compile("(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)");
			long lastRequiredSize = 0;
			for (String screenSize: screenSizes) {
				Matcher m = pattern.matcher(screenSize);
				if (!m.matches())
					Application.D2(logname, "setScreenSizes:" +
							"bad screen_xy entry: (" + screenSize + ")");
				else {
					// compare ints as longs
					long reqWidth = Integer.parseInt(m.group(1));
					long reqHeight = Integer.parseInt(m.group(2));
					// Widths are held as longs so the area cannot overflow int.
					long reqArea = reqWidth * reqHeight;
					// Rules are matched against the landscape-normalised display. Example for
					// 1280x800 with rules 800_480, 1280_720 and 1920_1080: the first fits (area
					// 384000) and is taken. The second fits with a larger area (921600) and
					// replaces it. The third is too large and is skipped, because x is already
					// set.
					if (w < reqWidth || h < reqHeight || reqArea < lastRequiredSize) {
						Application.D2(logname, String.format(
								"setScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
								w, h, x, y));
						// while nothing has been chosen yet, the entry is taken anyway
						if (x != 0)
							continue;
						Application.D2(logname, String.format(
								"setScreenSizes: display was detected 0x0, choosing the first one"));
						Application.D2(logname, String.format(
								"setScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
								w, h, reqWidth, reqHeight));
					}
					x = Integer.parseInt(m.group(3));
					y = Integer.parseInt(m.group(4));
					rot_x = Integer.parseInt(m.group(5));
					rot_y = Integer.parseInt(m.group(6));
					// Group 7 is either empty or ":fullscreen". Its value is written back to
					// Config.fullscreen, which onCreate reads after this method.
					fullscreen = m.group(7).equals(":fullscreen");
					lastRequiredSize = reqArea;
				}
			}
			// The display was taller than wide, so the portrait and rotated pairs trade places.
			if (isSwapped) {
				int tmp;
				tmp = x; x = rot_x; rot_x = tmp;
				tmp = y; y = rot_y; rot_y = tmp;
			}
			Config.fullscreen = fullscreen;
		}

		Application.D3(logname, String.format("setScreenSizes: %d,%d --> %d,%d %d,%d ",
				w, h,
				x, y,
				rot_x, rot_y));
		mSize_x = x;
		mSize_y = y;
		mSize_x2 = rot_x;
		mSize_y2 = rot_y;
		// Fixed when one pair has a zero width and the other pair is not square. Example: 480x800
		// with rot 0x0 is fixed, and since 480<=800 and 0<=0 it becomes portrait.
		mFixedOrientation = ((rot_x == 0) && x != y) || ((x == 0) && rot_x != rot_y);
		if (mFixedOrientation) {
			int oper = (x <= y && rot_x <= rot_y)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				setRequestedOrientation(oper);
		} else {
			lockCurrentOrientation();
		}
	}

	/**
	 * Density of the default display, e.g. 160 at the baseline density.
	 */
	public int getDisplayDensityDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics.densityDpi;
	}

	public int getCurrentOrientation() {
		// 0 for landscape, 1 for anything else.
		return getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
	}

	public OutArgs getMapViewDimensions() {
		// Reports 0x0 until getMapView has created the view.
		return mapView == null?
				new OutArgs(0, 0) : new OutArgs(mapView.get_Width(), mapView.get_Height());
	}

	/**
	 * Created once on first use. Config selects a factory device by name (default "android") or an
	 * empty device.
	 */
	public IMutingDevice getMutingDevice() {
		if (mMutingDevice == null) {
			if (Config.getBool("sound", "android_muting_device", true)) {
				mMutingDevice = MutingDeviceFactory.createMutingDevice(
						Config.getString("sound", "android_muting_device_name", "android"));
			} else {
				Application.D3(logname, "MutingDevice: Empty");
				mMutingDevice = new EmptyMutingDevice();
			}
		}
		return mMutingDevice;
	}

	/**
	 * Each receiver goes through registerReceiver, so onDestroy unregisters it too.
	 */
	protected final void registerCommonReceivers() {
		{
			registerReceiver(NetworkStatusReceiver.instance);
		}

		{
			registerReceiver(PhoneIntentReceiver.instance);
			// The current phone state is applied right after registering, so the app does not wait
			// for the next change.
			PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		}

		{
			registerReceiver(TimeReceiver.instance);
		}

		{
			registerReceiver(Sound.instance);
		}

		{
			registerReceiver(BatteryStatusReceiver.INSTANCE);
		}

		{
			registerReceiver(SynctoolCommandReceiver.instance);
		}

	}

	private void showBGNotification(boolean show) {
		NotificationManager nm =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The same notification id is used both to post and to cancel. When an SD notification exists,
		// the background one is cancelled instead of shown.
		if (show && !Application.isThereSDNotification()) {
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.app_name);
			// The tap reopens this activity class as a launcher entry, with flags that bring the
			// existing task to the front. The notification is ongoing and cannot be cleared.
			Intent notificationIntent = new Intent(this, this.getClass());
			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_FROM_BACKGROUND);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			Notification notification = new Notification(R.drawable.sbicon, null, 0);
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(context, contentTitle, "", contentIntent);
			nm.notify(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
		}
		else {
			nm.cancel(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND);
		}
	}

	/**
	 * Aborts early if screen detection fails. Otherwise it replaces any old instance, waits for
	 * the SD card and performs the synchronous setup. The loader thread does the rest.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Application.D4(logname, "onCreate");
		super.onCreate(icicle);

		if (!MeasurerView.detectScreenSizes(this)) {
			// this instance is aborted, the rest of the setup is skipped
			destroyed = true;
		}
		else {
			// A previous instance is torn down first, so its receivers and locks are released
			// before this one takes over.
			if (INSTANCE != null) {
				Application.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
				INSTANCE.onDestroy();
			}
			INSTANCE = this;
			if (Config.wait_for_closing_igo)
				ServerRunner.waitForClosingIgo();
			Sound.instance.init(this);

			Application.exitOnDestroy = false;

			Application.D5(logname, "onCreate:10");

			Application.setIgoActivity(this);

			Application.D5(logname, "onCreate:20");

			Application.anApplication.setStartupTimeout();

			try {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				ResumeHandler.INSTANCE.start(this);

				Config.reload(3);
				int onStartWaitInterval = Config.getInt("android", "wait_for_sdcard_on_start", 0);
				// Polls for the card on the calling thread in slices of up to 500 ms. For example,
				// 1200 ms gives sleeps of 500, 500 and 200.
				if (onStartWaitInterval > 0) {
					Application.D3(logname,"waiting " + onStartWaitInterval + "ms for sdcard");
					int timeSlice = 500;
					while (onStartWaitInterval > 0) {
						if (Application.checkForSDCard(false))
							break;
						int timeout = Math.min(onStartWaitInterval, timeSlice);
						onStartWaitInterval -= timeout;
						try {
							Thread.sleep(timeout);
						} catch (InterruptedException ignored) {
						}
					}
				}
				// Without a card, the app shows the insert prompt and exits. setScreenSizes runs
				// before the fullscreen check because it may change Config.fullscreen.
				if (!Application.checkForSDCard(false)) {
					InsertSDCard.show();
					Application.exit(true);
				} else {

					Application.D5(logname, "onCreate:100");

					createLocks();

					Application.D5(logname, "onCreate:120");

					registerFunctors();

					setScreenSizes();

					if (Config.fullscreen)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

					Application.D5(logname, "onCreate:200");
				}
			}
			finally {
				// If setup left the activity finishing, the startup timeout is cancelled here;
				// otherwise the loader thread cancels it.
				if (isFinishing())
					Application.anApplication.cancelStartupTimeout();
			}
		}
	}

	/**
	 * An app without a launch intent, or one whose lookup throws, is treated as not installed and
	 * shown in the store instead.
	 */
	public void startApp(String package_name){
		
		Intent i = null;
		try {
			i = getPackageManager().getLaunchIntentForPackage(package_name);
		}
		catch (Exception e) {
			// i stays null, so the store page is opened below
		}
		if (i == null) {
			showInGooglePlay(package_name);
		} else {
			this.startActivity(i);
		}
	}
	public void showInGooglePlay(String package_name){
	try {
		// Tries the market: scheme first and falls back to the web store URL. If neither can be
		// handled, it only logs.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
	  }
	    catch (android.content.ActivityNotFoundException anfe) {
	    	try{
	    		
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
	    		
	    	}
	    catch (Exception e) {
	    	
	    		 Application.D3(logname,"No Google Play and no browser installed.");
				}
	    	
	    }	
	  
	}
	final protected IMapView getMapView() {
		// Uses the GL view when rawdisplay.driver is "gles" and the plain view otherwise. The view
		// is created once per activity and cleared in onDestroy on the finishing path.
		if (mapView == null) {
			if ("gles".equals(Config.getString("rawdisplay","driver","nogles")))
				mapView = new GLMapView(this);
			else
				mapView = new MapView(this);
		}
		return mapView;
	}

	public void throwShutdownReasonException(String reason) {
		Application.D2(logname,
				"Throwing RuntimeException to include shoutdown reason into crash report.");
		// Example: sizes 480,800,800,480 give "<Resolution not supported: [480x800] [800x480]>".
		final String extendedReason = reason.replace("<resolutionnotsupported>",
				String.format("<Resolution not supported: [%dx%d] [%dx%d]>",
						mSize_x,
						mSize_y,
						mSize_x2,
						mSize_y2));
		// Thrown on the UI thread, so the exception carries the reason, as the log line states.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException(extendedReason);
			}
		});
	}

	protected void showLoadAnimation() {
		// Window features must be requested before content is set. The dialog cannot be cancelled
		// and stays up until hideLoadAnimation.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		progressDialog = new ProgressDialog(this);
		String msg = getResources().getString(Application
				.sentinelMatch(getResources())?
						R.string.loading_motonav:R.string.installing_motonav);
		Application.D5(logname, "showLoadAnimation: " + msg);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(this);
		progressDialog.show();
	}

	protected void hideLoadAnimation() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes without a registered handler are ignored.
		IActivityResultHandler handler = mActivityResultHandlers.get(requestCode);
		if (handler != null) {
			handler.handleActivityResult(resultCode, data);
		}
	}

	/**
	 * Hook called with false just before exit when NNG fails to load, and with true at the end of
	 * loading.
	 */
	protected void onLoadingFinished(boolean success) {
	}

	/**
	 * Steps run in a fixed order off the UI thread. NNG must be fully loaded before ResumeHandler
	 * is told, the service bound, the server started, the orientation reported, the pending intent
	 * processed and audio set up.
	 */
	protected void startLoaderThread() {
		Thread t = new Thread() {
			public void run() {
				boolean handled = false;

				Application.logBuild();

				NNG.reInit();

				if (!Application.NNG_FullyLoaded) {
					onLoadingFinished(false);
					Application.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
					Application.exit(true);
					return;
				}

				ResumeHandler.INSTANCE.nativeLoaded();

				Application.D5(logname, "onCreate:300.100");

				Application.D5(logname, "onCreate:300.200");

				serviceRunner.bindMainService(true);

				Application.D5(logname, "onCreate:300.300");

				ServerRunner.startServerAfterMediaScan(false);
				Application.D5(logname, "onCreate:300.400");

				if (Config.useDefaultLocation()) {
					Application.D5(logname, "onCreate:300.410");
					ServerRunner.onLocationChanged(null);
					Application.D5(logname, "onCreate:300.420");
				}

				Application.D5(logname, "onCreate:300.500");

				setOrientation(getResources().getConfiguration().orientation);

				Application.D5(logname, "onCreate:300.600");

				Application.D5(logname, "onCreate:300.700");

				// Prefers an intent from onNewIntent over the launch intent, and skips one already
				// marked handled so it is not processed twice.
				synchronized (mIntentLock) {
					Intent intent = null;
					if (mLatestReceivedIntent != null)
						intent = mLatestReceivedIntent;
					else
						intent = getIntent();
					if (intent != null)
						handled = intent.getBooleanExtra(INTENT_HANDLED, false);
					Application.D3(logname, String.format("StartloaderThread intent check: action = %s, handled = %b, flags = %d",
							intent.getAction(), handled, intent.getFlags()));
					
					if ((intent != null) && !handled) {
						if (!processIntent(intent, true))
							Application.D5(logname, "onCreate:300.710");
					}
				}

				Application.setupAudioPath((AudioManager)Application.anApplication.getSystemService(Context.AUDIO_SERVICE));
				Application.TTS_Create();

				Application.D5(logname, "onCreate:300.1000");

				Application.D5(logname, "onCreate:300.1100");

				Application.anApplication.cancelStartupTimeout();

				onLoadingFinished(true);

			}
		};

		t.start();

	}

	@Override
	protected void onRestart() {
		Application.D5(logname, "onRestart called");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Application.D5(logname, "onStart called");
		super.onStart();
		// The background notification is only shown while the activity is stopped.
		showBGNotification(false);
	}

	@Override
	protected void onStop() {
		Application.D5(logname, "onStop called");
		super.onStop();
		// Shown unless android.show_background_notification is false.
		showBGNotification(Config.getBool("android", "show_background_notification", true));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Application.D4(logname, "onResume called");
		// Resume and pause are forwarded to ResumeHandler; pause also pauses the map view.
		ResumeHandler.INSTANCE.resumeCalled();

		Application.D4(logname, "onResume finished");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Application.D4(logname, "onPause called");
		ResumeHandler.INSTANCE.pauseCalled();
		pauseMapView();
	}

	/**
	 * Posted to the UI thread so the loader thread can call it; the view is then published to
	 * Application.
	 */
	protected final void setMapViewAsContentView() {
		runOnUiThread(new Runnable() {
			public void run() {
				setContentView(getMapView().asView());
				Application.setMapView(getMapView());
			}
		});
	}

	void resumeMapView() {
		if (mapView != null) {
			mapView.onResume();
			Application.setMapView(mapView);
		}
	}

	void pauseMapView() {
		if (mapView != null)
			mapView.onPause();
	}

	/**
	 * Cycles the map view through pause and resume on the UI thread.
	 */
	public final void refreshDrawableSurface() {
		runOnUiThread(new Runnable() {
			public void run() {
				pauseMapView();
				resumeMapView();
			}
		});

	}

	/**
	 * A second call, including one for an aborted onCreate, only calls super. The first call
	 * releases waiters, listeners, receivers, locks, GPS and TTS.
	 */
	@Override
	protected void onDestroy() {
		Application.D5(logname, "onDestroy");

		if(destroyed) {
			Application.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
			super.onDestroy();
		}
		else {
			destroyed = true;
			// The waiter is notified without a result being set, so its MessageBox returns 0.
			for (Object waiter: mStuckWaiters) {
				Application.D3(logname, "onDestroy: releasing stuck dialog box");
				synchronized(waiter) {
					waiter.notify();
				}
				Application.D3(logname, "onDestroy: released  stuck dialog box");
			}

			Application.anApplication.cancelStartupTimeout();

			hideLoadAnimation();

			ResumeHandler.INSTANCE.stop();

			for (OnActivityDestroyedListener listener: mOnDestroyedListeners)
				listener.onActivityDestroyed(this);
			mOnDestroyedListeners.clear();

			for (IReceiver receiver: mReceivers)
				receiver.unregister();

			showBGNotification(false);

			stopLocks(true);
			AndroidGo.destroy();

			Application.setIgoActivity(null);
			LocationListenerImpl.stopGpsLogPlayer();
			LocationListenerImpl.setLocationListenerBody(false);
			NmeaListenerImpl.setNmeaListenerBody(false);

			ServerRunner.setGpsListener(false);
			Application.TTS_Destroy();

			boolean locale_changed = Application.localeHasBeenChanged();

			Application.D5(logname, "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + locale_changed);
			// Neither finishing nor a locale change, e.g. a configuration recreation, keeps the
			// server, the map view and INSTANCE.
			if (!isFinishing() && !locale_changed) {
				Application.D5(logname, "onDestroy, but not finishing");
				super.onDestroy();
			} else {
				Application.D5(logname, "onDestroy:200");
				// A locale change forces the full exit path and then waits on ServerRunner before
				// super.onDestroy.
				if (locale_changed) Application.exitOnDestroy = true;
				if (Application.exitOnDestroy) {
					Application.D5(logname, "onDestroy:300");

					ServerRunner.stopServer();

					Application.D5(logname, "onDestroy:400");

					serviceRunner.unbindMainService(true);

					Application.D5(logname, "onDestroy:500");
				}

				if (locale_changed)
					ServerRunner.waitForWait(-1);

				mapView = null;

				Application.D5(logname, "onDestroy:600");

				super.onDestroy();

				Application.D5(logname, "onDestroy:700");

				Application.closeLog();

				INSTANCE = null;
			}
		}
	}

	@Override
	public void onLowMemory() {
		Application.D3(logname, "onLowMemory");
		ServerRunner.onLowMemory();
	}

	private void createLocks() {
		// Runs in onCreate before startLocks can be called, so mKeyguardLock is set when
		// startLocks uses it.
		synchronized (shortLock) {
			KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			Application.D5(logname, "Creating mKeyguardLock");
			mKeyguardLock = km.newKeyguardLock("iGO");
			mKeyguardLockAcquired = false;
		}
	}

	/**
	 * Does nothing when clean is false or the lock is already held, so repeated calls disable the
	 * keyguard once.
	 */
	@SuppressWarnings("deprecation")
	public void startLocks(boolean clean)
	{
		synchronized (shortLock) {
			if ((mKeyguardLockAcquired == false) && clean) {
				Application.D3(logname, "Acquiring mKeyguardLock");
				mKeyguardLock.disableKeyguard();
				mKeyguardLockAcquired = true;
			}
		}
	}

	/**
	 * Does nothing when clean is false or the lock is not held. Otherwise the release runs on a
	 * new thread.
	 */
	public void stopLocks(final boolean clean)
	{
		synchronized (shortLock) {
			if (mKeyguardLockAcquired && clean) {
				new Thread(new Runnable() {
					public void run() {
						// The flag is checked again on the new thread. Release re-enables the
						// keyguard, replaces the lock with a new, unacquired one and clears the flag.
						if (mKeyguardLockAcquired && clean) {
							Application.D3(logname, "Releasing mKeyguardLock");
							mKeyguardLock.reenableKeyguard();
							KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
							Application.D5(logname, "Creating mKeyguardLock");
							mKeyguardLock = km.newKeyguardLock("iGO");
							Application.D3(logname, "mKeyguardLockAcquired");
							mKeyguardLockAcquired = false;
						}
					}
				}, "Releasing mKeyguardLock").start();
			}
		}

	}

	public final void registerFunctorCollection(IFunctorCollection fc) {
		// Lets the collection register its own functors.
		fc.registerFunctors();
	}

	/**
	 * Registers at once and remembers the receiver so onDestroy can unregister it.
	 */
	public final void registerReceiver(IReceiver receiver) {
		mReceivers.add(receiver);
		receiver.register();
	}

	public final void addIntentProcesser(IIntentProcesser p) {
		mIntentProcessers.add(p);
	}

	public final void addActivityResultHandler(IActivityResultHandler handler) {
		mActivityResultHandlers.put(handler.getHandledRequestCode(), handler);
	}

	public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener listener) {
		mOnDestroyedListeners.add(listener);
	}

	/**
	 * With a positive delay, it sleeps on a new thread and then reruns with 0 on the UI thread of
	 * the activity captured at call time, or on the sleeping thread when none exists.
	 */
	@SuppressWarnings("deprecation")
	public static void startInForeground(final int delay){
		final IgoActivity igoActivity = Application.getIgoActivity();

		if (delay > 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
					if (igoActivity != null)
						igoActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startInForeground(0);
							}
						});
					else
						startInForeground(0);
				}
			}).start();
			return;
		}

		{
			Application.D5(logname, "coming back really");
			// System dialogs are closed before the launcher activity is brought to front with the
			// unlock token.
			Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			// The intent carries START_LOCKS_TOKEN, so processIntent disables the keyguard once it
			// arrives.
			Intent intent = null;
			try {
				intent = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.primo.PrimoActivity"));
			} catch (ClassNotFoundException e) {
				Application.D1(logname, "PrimoActivity not found", e);
			}
			intent.setAction("android.intent.action.MAIN");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.putExtra(INTENT_STARTLOCKS, START_LOCKS_TOKEN);
			PowerManager powerManager = (PowerManager)Application.anApplication.getSystemService(Activity.POWER_SERVICE);

			Application.D5(logname, "Creating tmpWakeLock");
			// The temporary wake lock turns the screen on for the launch. ON_AFTER_RELEASE keeps
			// it lit a little after the release.
			PowerManager.WakeLock tmpWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO");
			Application.D5(logname, "Acquiring tmpWakeLock");
			tmpWakeLock.acquire();

			Application.anApplication.startActivity(intent);
			Application.D5(logname, "Releasing tmpWakeLock");
			tmpWakeLock.release();
		}
	}
}
