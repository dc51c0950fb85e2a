/*
 * Bridges Java and the native engine in the "igo_jni" library: it declares the native entry points
 * and provides static methods that forward GPS, TTS, HTTP, muting, OpenGL and dialog requests to
 * Application, ServerRunner or the current map view. The static initializer runs reInit, which
 * fills objParams and then loads the library, rebuilding the lib and data directories first.
 * Loading progress is kept in nativeLoaded and notFullyLoaded and mirrored into
 * Application.NNG_FullyLoaded. Android Location fixes are turned into the engine's GPS format: a
 * status bitmask, km/h speed, a UTC date and milliseconds since UTC midnight.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.Batch;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.androidgo.Result;
import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class NNG
{
	/**
	 * Immutable result of a block-device lookup; when valid is false, major and minor are
	 * placeholder zeros.
	 */
	public static class MajMinNumbers
	{
		MajMinNumbers(int major, int minor, boolean valid)
		{
			this.major = major;
			this.minor = minor;
			this.valid = valid;
		}

		public final int major;
		public final int minor;
		public final boolean valid;
	}

	/**
	 * Fills a two-element array through the native overload; on failure returns (0, 0, false), so
	 * callers must check valid before using the numbers.
	 */
	public static MajMinNumbers GetBlockDeviceMajMin(String blockDeviceName)
	{
		int[] majorMinor = new int[2];
		final boolean valid = GetBlockDeviceMajMin(blockDeviceName,majorMinor);
		return valid ?
			new MajMinNumbers(majorMinor[0],majorMinor[1],true) :
				new MajMinNumbers(0,0,false);
	}

	private static native boolean GetBlockDeviceMajMin(String blockDeviceName, int[] majorMinor);

	private static final String logname = "NNG";
	
	/**
	 * Distinct powers of two, OR-ed together into the statusFlags argument of GpsDataUpdate; for
	 * example position, speed and heading together give 1|32|64 = 97.
	 */
	public static final int GPSDATA_NOTHING_CHANGED = 0,
			GPSDATA_POSITION_CHANGED = 1,
			GPSDATA_PRECISION_CHANGED = 2,
			GPSDATA_SATELLITES_CHANGED = 4,
			GPSDATA_TIME_CHANGED = 8,
			GPSDATA_STATUS_CHANGED = 16,
			GPSDATA_SPEED_CHANGED = 32,
			GPSDATA_HEADING_CHANGED = 64;

	/**
	 * Among these codes, EngineStatus acts itself only on JUSTLEAVINGMAINLOOP, RESTARTING and
	 * STOPPED; every code is still passed on to ServerRunner.
	 */
	public static final int NNG_ENGINE_CREATED = 100,
			NNG_ENGINE_STARTING = 200,
			NNG_ENGINE_RESTARTING = 300,
			NNG_ENGINE_ALMOST_STARTED = 450,
			NNG_ENGINE_JUSTENTERINGMAINLOOP = 400,
			NNG_ENGINE_STARTED = 500,
			NNG_ENGINE_JUSTLEAVINGMAINLOOP = 600,
			NNG_ENGINE_STOPPING = 700,
			NNG_ENGINE_STOPPED = 800,
			NNG_ENGINE_DESTROYED = 900;

	public static final int NNG_ENGINE_SETTING_FOCUS = 2100;
	public static final int NNG_ENGINE_SET_FOCUS = 2200;
	public static final int NNG_ENGINE_LOSING_FOCUS = 2300;
	public static final int NNG_ENGINE_LOST_FOCUS = 2400;

	/**
	 * Holds INTPARAM_count (8) slots indexed by the INTPARAM constants below.
	 */
	public static final int[] intParams = new int[8];
	public static final int INTPARAM_DELETEPRL = 0;
	public static final int INTPARAM_CACHESIZE = 1;
	public static final int INTPARAM_STARTENGINE_TIMEOUT = 2;
	public static final int INTPARAM_screen_x = 4, INTPARAM_screen_y = 5;
	public static final int INTPARAM_screen_x2 = 6, INTPARAM_screen_y2 = 7;
	private static final int INTPARAM_count = 8;

	/**
	 * Indices are declared out of numeric order; setParams fills slots 0, 1 and 3 to 9, and slot 2
	 * has no constant, so it stays null.
	 */
	public static final int OBJPARAM_SAVEDIR = 0, OBJPARAM_LIBEGL = 1, OBJPARAM_OSBUILD_DEVICE = 5,
			OBJPARAM_OSBUILD_PRODUCTBRAND = 6, OBJPARAM_OSBUILD_PRODUCTMODEL = 7, OBJPARAM_SDCARDROOT = 3,
			OBJPARAM_SDCARDDIR = 4, OBJPARAM_LINKED_ROOT = 8, OBJPARAM_CLIENT_PACKAGE = 9;
	private static final int OBJPARAM_count = 10;

	public static Object[] objParams = new Object[OBJPARAM_count];

	/**
	 * nativeLoaded becomes true once System.loadLibrary succeeds; notFullyLoaded stays true while
	 * any later loading step is pending; setFullyLoaded combines both.
	 */
	private static boolean nativeLoaded = false, notFullyLoaded = false;

	/**
	 * Because this runs at class initialization, the first use of NNG triggers directory
	 * rebuilding and library loading.
	 */
	static
	{
		// set the parameters and load the native library when the class is loaded
		reInit();
	}

	public static volatile boolean javaPainting = false;

	/**
	 * Written by onIntroStatusChanged and read by IsIntroEnded.
	 */
	private static volatile boolean sIntroEnded = false;
	/**
	 * Starts false, so HTTP requests are answered locally until EngineStatus reports RESTARTING;
	 * it goes false again on JUSTLEAVINGMAINLOOP.
	 */
	private static boolean http_enabled = false;

	public static void SendHttpRequest(String url, byte[] post, String referer, int type)
	{
		if (NNG.http_enabled)
		{
			Application.D5(logname, "SendHttpRequest: " + type + " " + url + "(" + referer + ")");
			Application.getHttpUtility().getHttpRequest(url, post, referer, type);
		}
		else
		{
			Application.D5(logname, "SendHttpRequest: Ignored: " + type + " " + url + "(" + referer + ")");
			// Even when ignored, the request is answered for its type with a null buffer and
			// return code -1 instead of being sent.
			putHttpBuffer(type, null, -1);
		}
	}

	public static void Unmute()
	{
		Application.getIgoActivity().getMutingDevice().Unmute();
	}

	public static void Mute()
	{
		Application.getIgoActivity().getMutingDevice().Mute();
	}

	public static native boolean RecreateSoftlink(String filename, String destination);

	public static void EngineStatus(int value)
	{
		// ServerRunner is notified first for every value; the local reactions below follow.
		ServerRunner.EngineStatus(value);

		switch (value)
		{
			case NNG_ENGINE_JUSTLEAVINGMAINLOOP:
				http_enabled = false;
				break;
			case NNG_ENGINE_RESTARTING:
				http_enabled = true;
				break;
			case NNG_ENGINE_STOPPED:
				{
					// An engine that reports STOPPED ends the whole application.
					Application.exit(true);
					break;
				}
		}
	}

	public static boolean OpenGL_PrepareBuffers()
	{
		final IMapView view = Application.getMapView();
		// Without a map view, the buffers are reported as not prepared.
		return view != null ? view.OpenGL_PrepareBuffers() : false;
	}

	public static boolean OpenGL_CreateBuffers()
	{
		final IMapView view = Application.getMapView();
		return view != null ? view.OpenGL_CreateBuffers() : false;
	}

	public static void OpenGL_SwapBuffers(int w, int h)
	{
		final IMapView view = Application.getMapView();
		if (view != null)
			view.OpenGL_SwapBuffers(w, h);
	}

	public static native void SetJavaFreeMemory(int fmem);

	public static native void SendTouch(int type, int x, int y, int mask, long when);

	public static native void GpsConnect(boolean on);

	public static native void OrientationChanged(int angle);

	public static native void TTS_Finished(int obj);

	public static native void SendTimeChangedEvent();

	public static native void SetDeviceId(String deviceId);

	public static native void Sound_Finished(int session_id, int[] dsc);

	public static native void GpsEnabled();

	public static native void GpsDenied();

	public static void javalogger_puts(String msg)
	{
		Application.DIGO(msg);
	}

	public static void callOnPaintCallback(int cblp, int self, int surfptr, int clipptr, int x,
			int y)
	{
		final IMapView view = Application.getMapView();
		if (view != null)
			view.onPaintCallback(cblp, self, surfptr, clipptr, x, y);
	}

	public static void TTS_SetSpeed(int loc_speed)
	{
		Application.TTS_SetSpeed(loc_speed);
	}

	public static void TTS_SetSampleRate(int loc_sample_rate)
	{
		Application.TTS_SetSampleRate(loc_sample_rate);
	}

	public static int TTS_SetLanguageAndVoice(String lang, String voice)
	{
		return Application.TTS_SetLanguageAndVoice(lang, voice);
	}
	
	public static int getJavaTimeZone()
	{
		Calendar c = Calendar.getInstance(); 
		
		// The zone and DST offsets are added so summer time counts; for example UTC+1 with DST
		// gives 3600000 + 3600000 = 7200000 ms, returned as 7200 seconds.
		int timeZoneOffsetMillis = c.get(Calendar.ZONE_OFFSET) + 
				c.get(Calendar.DST_OFFSET);
		
		return timeZoneOffsetMillis / 1000;
	}
	
	public static void TTS_Say(int loc_say_id, String loc_say_text)
	{
		Application.TTS_Say(loc_say_id, loc_say_text);
	}
	public static void TTS_Stop()
	{
		Application.TTS_Stop();
	}
	
	public static void gps_started_viewer(int started)
	{
		Application.D5(logname,"gps_started_viewer: "+started);
		// Any nonzero value asks ServerRunner for a GPS listener; zero withdraws the request.
		ServerRunner.uiWantGpsListener(started!=0);
	}
	
	public static void gps_background_navigation_viewer(int background_navigation)
	{
		Application.D3(logname,"gps_background_navigation_viewer: "+background_navigation);
		ServerRunner.background_navigation = (background_navigation!=0);
	}

	public static native void getSettingFromSysConfig(String section, String setting, byte[] outval, int outvalSize, Result<?> res, Batch batch);

	public static native void queryModelValue(IgoModel model, String property, byte valueType, Batch batch);

	public static native void setModelValue(IgoModel model, String property, byte[] bytes, int bytesLength, Batch batch);

	public static native String getModelValue(String property, int capacity);

	public static native void callFunctor(int id);

	public static native void putHttpBuffer(int type, byte[] buf, int retcode);

	public static native void Resume();

	public static native void Suspend();

	public static native void GpsDataUpdate(double lat, double lon, int alt, int heading, int speed, int y, int mo, int d, int time,
			double precision, int satellites_visible, int satellites_used, int statusFlags);

	public static native void GpsNmeaUpdate(String nmea);

	public static native void GpsSatellitesUpdate(long timestamp, int[] satdata);

	public static native void GpsLost();

	public static native void StopEngine();

	private static native boolean chdir(String dir);

	public static native boolean StartEngine();

	public static native boolean isOnTheRoad();

	public static native boolean sendBytesSLAPIMessage2iGO(int what, int arg1, byte[] bytes, int size);

	public static native boolean sendSimpleSLAPIMessage2iGO(int what, int arg1, int arg2, int arg3);

	public static native boolean sendComplexSLAPIMessage2iGO(int what, int arg1, int arg2, int arg3, int arg4, float arg5, float arg6, String arg7,
			String arg8);

	public static native boolean callIgo(String query, AndroidGo.IActionSucceeded action, byte[] data, int size, Batch batch, boolean urgent,
			boolean directionslog_only);

	public static native void garbageCollect(int iterations, boolean collect);

	/**
	 * With initialize true, the buffer grows only when getMaxPixelCount is positive and larger
	 * than the current length, and it never shrinks (an existing 1000-int buffer with a maximum of
	 * 800 is kept). With false, it is released. Returns the current buffer, which may be null.
	 */
	static public int[] initBuffer888(boolean initialize)
	{
		if (initialize)
		{
			final int len = Application.getMaxPixelCount();
			if (len > 0 && (NNG.bufferB_ARGB8888 == null || len > NNG.bufferB_ARGB8888.length))
			{
				// Each int holds one ARGB8888 pixel, so the byte size is len * 4.
				Application.D5(NNG.logname, "Allocating ARGB8888 buffer: " + len * 4 + " bytes");
				NNG.bufferB_ARGB8888 = new int[len];
			}
		}
		else if (NNG.bufferB_ARGB8888 != null)
		{
			Application.D5(NNG.logname, "Deallocating ARGB8888");
			NNG.bufferB_ARGB8888 = null;
		}

		return NNG.bufferB_ARGB8888;
	}

	/**
	 * Flag and monitor shared by setWaitInfinitely and waitInfinitely; the flag is read and
	 * written only while holding the lock.
	 */
	private static boolean waitInfinitelySynchronized = false;
	private static String waitInfinitelyLock = new String("waitInfinitely");

	/**
	 * Updates the Java flag and its native counterpart under the same lock; clearing the flag
	 * wakes every thread blocked in waitInfinitely.
	 */
	public static void setWaitInfinitely(boolean f)
	{
		synchronized (NNG.waitInfinitelyLock)
		{
			NNG.waitInfinitelySynchronized = f;
			setNativeWaitInfinitely(f);
			if (!f)
				NNG.waitInfinitelyLock.notifyAll();
		}
	}

	public static native void setNativeWaitInfinitely(boolean f);

	public static void waitInfinitely()
	{
		final long th = Thread.currentThread().getId();

		Application.D4(logname, "waitInfinitely: th = " + th + " BEGIN");
		synchronized (NNG.waitInfinitelyLock)
		{
			try
			{
				// Blocks only if the flag is set on entry; a positive
				// memorywatcher_timeout_background bounds the wait in ms, otherwise it waits until
				// notified. The flag is not re-checked after waking, and interrupts are swallowed.
				if (waitInfinitelySynchronized)
				{
					if (Config.memorywatcher_timeout_background>0)
						NNG.waitInfinitelyLock.wait(Config.memorywatcher_timeout_background);
					else
						NNG.waitInfinitelyLock.wait();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		Application.D4(logname, "waitInfinitely: th = " + th + " END");
	}

	public static int MessageBox(String txt, String title, int flags)
	{
		final IgoActivity activity = Application.getIgoActivity();
		if (activity != null)
			return activity.MessageBox(txt, title, flags);
		else
		{
			Application.D2(logname, "MessageBox: [" + title + "] " + txt);
			// Without an activity, the message is only logged and this fixed code is returned.
			return 5;
		}
	}

	//
	// start thread
	//
	public static void startNNGThread(Object ngt, int cb)
	{
		((NNGThread) ngt).start(cb);
	}

	//
	// hooks
	//
	public static synchronized void reInit()
	{
		// objParams must be filled before the library loads; synchronized so concurrent calls run
		// one after the other.
		setParams();
		loadNative();
	}

	public static String getDeviceIDs()
    {
        return ServerRunner.getDeviceIDs();
    }

	public static String getOSLanguageKeys()
	{
		return Application.getOSLanguageKeys();
	}

	public static int getScreenOrientation()
    {
        return ServerRunner.GetOrientation();
    }

	public static Object getStatusThread()
    {
        return ServerRunner.getStatusThread();
    }

	public static synchronized native void KeyUp(int key);

	public static synchronized native void KeyDown(int key);

	public static boolean IsIntroEnded()
	{
		return sIntroEnded;
	}

	public static void onIntroStatusChanged(boolean introEnded)
	{
		Application.D4(logname, String.format("Intro status changed. Ended = %b", introEnded));
		sIntroEnded = introEnded;

		// Only an ended intro wakes the status thread; false just records the state.
		if (sIntroEnded)
			// wake the status thread
			ServerRunner.notifyStatusThread();
	}

	/**
	 * Reused by every onLocationChanged call; its zone and fields are reset each time before use.
	 */
	private static Calendar locCalendar = new GregorianCalendar();
	
	/**
	 * A null location is replaced by Config's default coordinates with fixed altitude, zero speed
	 * and heading, 10 m accuracy and only the position flag.
	 */
	static public void onLocationChanged(Location l)
	{
		double lat;
		double lon;
		int alt,heading,speedKmHour;
		long timestamp;
		int status;
		int fixtype;
		float horizontal_accuracy;
    	if (l!=null)
    	{
    		timestamp = l.getTime();
    		// l.getTime() is in milliseconds. When the check is on, anything below this constant
    		// (mid-August 2016, in milliseconds) is replaced by the device clock.
    		if (Config.check_gps_timestamp && timestamp<1471228928000L)
    		{
            	timestamp = System.currentTimeMillis();
            	Application.D4(logname,String.format("Wrong GPS time received (%d). correcting it to: (%d)",l.getTime(),timestamp));
    		}
    		
    		lat = l.getLatitude();
            lon = l.getLongitude();
            alt = (int)l.getAltitude();
            heading = (int)l.getBearing();
            // Converts m/s to km/h and rounds by adding 0.5 before truncating, e.g. 4.4 m/s gives
            // 15.84 + 0.5 = 16.34, so 16.
            speedKmHour = (int)(l.getSpeed()*3.6+0.5); // km/h 3.6 = 3600/1000=(3600 seconds in 1 hour, 1000 meters in 1 km)
            status = l.hasSpeed() ? GPSDATA_POSITION_CHANGED | GPSDATA_SPEED_CHANGED : GPSDATA_POSITION_CHANGED;
            // The heading flag needs a bearing, a speed and a raw speed above 0.3 m/s, so bearings
            // reported while nearly stopped are not flagged.
            status |= l.hasBearing() && l.hasSpeed() && l.getSpeed()>0.3 ? GPSDATA_HEADING_CHANGED : 0;
 
            {
		        // Network fixes claim a speed change but report 0 km/h, and their accuracy is
		        // raised to threshold + 10 when it is better than the threshold (with threshold T
		        // and accuracy below T, the result is T + 10).
		        final boolean is_network = l.getProvider().equals(LocationManager.NETWORK_PROVIDER); 
                if (is_network)
		        {
                	status |= GPSDATA_SPEED_CHANGED;
		        	speedKmHour = 0; // network positions report no speed
		        }        
                float accuracy = l.getAccuracy();
    			// With the workaround on, an accuracy override from GpsHacks replaces the value
    			// the location reports.
    			if (Config.accuracy_workaround && GpsHacks.getOvrHasAccuracy())
    				accuracy = GpsHacks.getOvrFlAccuracy();
    			horizontal_accuracy = accuracy;
    				
		        if (is_network && horizontal_accuracy<Config.horizontal_accuracy_treshold)
		        	horizontal_accuracy = Config.horizontal_accuracy_treshold + 10;
		        
		        // The precision flag needs real accuracy, or an override with a position that is
		        // not exactly 0,0.
		        if (l.hasAccuracy() || (Config.accuracy_workaround && GpsHacks.getOvrHasAccuracy() && (lat!=0 || lon!=0)))
	        		status |= GPSDATA_PRECISION_CHANGED;
		        
	            // 2 when altitude is present, otherwise 1.
	            fixtype = l.hasAltitude() ? 2 : 1;
            }
    	}
    	else
    	{
        	timestamp = System.currentTimeMillis();
        	lat = Config.default_latitude;
    		lon = Config.default_longitude;
    		alt = 100;	
    		heading = 0;
    		speedKmHour = 0;
    		fixtype = 1;
    		status = GPSDATA_POSITION_CHANGED;
    		horizontal_accuracy = 10.0f;
    	}
    	
		locCalendar.clear();
		// Forces UTC so the date fields and the milliseconds of the day do not depend on the
		// device's time zone.
		locCalendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		locCalendar.set(Calendar.ZONE_OFFSET, 0);
		locCalendar.set(Calendar.DST_OFFSET, 0);
		
		locCalendar.setTimeInMillis(timestamp);
	    final int y = locCalendar.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
	    final int mo = locCalendar.get(Calendar.MONTH)+1;
	    final int d = locCalendar.get(Calendar.DAY_OF_MONTH);
        // Truncating to midnight gives the start of the UTC day; for example timestamp 90061000
        // yields 1970-01-02 and milis = 90061000 - 86400000 = 3661000.
        locCalendar.set(Calendar.HOUR, 0);
        locCalendar.set(Calendar.HOUR_OF_DAY, 0);
        locCalendar.set(Calendar.MINUTE, 0);
        locCalendar.set(Calendar.SECOND, 0);
        locCalendar.set(Calendar.MILLISECOND, 0);
        final long day_mil = locCalendar.getTimeInMillis();
        final int milis = (int)(timestamp-day_mil);
    
		// fixtype is passed in the satellites_visible position and 99 in satellites_used.
		GpsDataUpdate(lat,lon,alt,heading,speedKmHour,y,mo,d,milis,horizontal_accuracy,fixtype,99,status);
	}
	
	static public void onNmeaReceived(String nmea)
	{
		GpsNmeaUpdate(nmea);
	}

	static public void onSatellitesChanged()
	{
		// Satellite updates are stamped with the device clock, not with a GPS time.
		final long unixtime = System.currentTimeMillis();
		final int[] satdata = Application.getSatellites();
		Application.D5(logname,"calling GpsSatellitesUpdate("+unixtime+","+satdata+")");
		GpsSatellitesUpdate(unixtime,satdata);
	}

	static public ByteArrayOutputStreamDirect.ByteArrayRegion onRemoteCall(String functorName, byte[] arg)
	{
		ByteArrayOutputStreamDirect.ByteArrayRegion res = null;
		try
		{
			// Any exception is printed and treated as no result.
			res = AndroidGo.getInstance().callFunctor(functorName,new ByteArrayInputStream(arg));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Never returns null: a missing result becomes a two-byte region of zeros.
		if (res==null)
			res = new ByteArrayOutputStreamDirect.ByteArrayRegion(new byte[2],2);
				
		return res;
	}

	public static void SetIntroEnded(boolean ended)
	{
		onIntroStatusChanged(ended);
	}
	
	/// begin data loading
	private static void loadNative()
	{
		// Repeats the work only until a full load succeeds; once loaded and complete, calls just
		// log.
		if (!nativeLoaded || notFullyLoaded)
		{
			Application.D4(logname, "loadNative");
			final Resources resources = Application.anApplication.getResources();
			
			// Marks loading as incomplete before rebuilding, so NNG_FullyLoaded is false while
			// directories change.
			notFullyLoaded = true;
			setFullyLoaded();
			
			Exception libObbFailureException = null;
			boolean onlyObb = true;
			try
			{
				// A failure is stored rather than thrown, so the library load and chdir below are
				// still attempted.
				onlyObb = !Application.sentinelMatch(resources);
				DataInstaller.RebuildLibDir(resources, onlyObb);
			}
			catch (Exception e)
			{
				libObbFailureException = e;
			}
			showRebuildError(resources, libObbFailureException);
			
			// System.loadLibrary runs at most once per process; forceCaching follows it on each
			// successful load.
			if (!nativeLoaded)
			{
				System.loadLibrary("igo_jni");
				forceCaching();
				nativeLoaded = true;
				setFullyLoaded();
			}
			
			// If the start directory cannot be entered, loading stays incomplete and the data
			// rebuild is skipped.
			if (!chdir(Config.serverStartDir))
			{
				notFullyLoaded = true;
				setFullyLoaded();
				
				MessageBox(Application.anApplication.getString(R.string.missing_or_incomplete_folder)+"\n"+Config.serverStartDir,
						resources.getString(R.string.app_name),0);
			}
			else
			{
				// The data directory is rebuilt only after the lib rebuild succeeded. Loading
				// counts as complete once RebuildDataDir returns, even if it returns an exception;
				// if it throws, notFullyLoaded stays set and Config.reload is skipped.
				if (libObbFailureException==null)
				{					
					Exception dataObbFailureException;
					try
					{				
						dataObbFailureException = DataInstaller.RebuildDataDir(resources, onlyObb);
						notFullyLoaded = false;
						setFullyLoaded();
						Config.reload(5);
					}
					catch (Exception e)
					{
						dataObbFailureException = e;
					}
					showRebuildError(resources, dataObbFailureException);
				}
				Application.D4(logname, "loadNative() finished");
			}
		}
		else
		{
			Application.D5(logname, "loadNative() skipped");
		}
	}
	
	/**
	 * Always logs the exception, but shows a dialog only while the Application flag allows it,
	 * then clears the flag so later failures are only logged.
	 */
	private static void showRebuildError(final Resources resources, Exception exception) throws Resources.NotFoundException
	{
		if (exception!=null)
		{
			Application.D1(logname, exception.getMessage(), exception);
			if (Application.NNG_shouldMessageBoxOnRebuildDataDirFailure)
			{
				final String localizedMessage = exception.getLocalizedMessage();
				MessageBox(Application.anApplication.getString(R.string.missing_or_incomplete_folder)+"\n"+localizedMessage,
						resources.getString(R.string.app_name),0);
				
				Application.NNG_shouldMessageBoxOnRebuildDataDirFailure = false;
			}
		}
	}

	static private synchronized void setFullyLoaded()
	{
		// True only when the library is loaded and no loading step is pending.
		Application.NNG_FullyLoaded = nativeLoaded && !notFullyLoaded;
	}
	
	private static synchronized native void forceCaching();

	private static void setParams()
	{
		// The string is concatenated directly with no separator added, so serverStartDir must
		// already end with one for "save" to become a subfolder.
		objParams[OBJPARAM_SAVEDIR] = Config.serverStartDir+"save";
		objParams[OBJPARAM_LIBEGL] = Config.find_libEGL();
		objParams[OBJPARAM_OSBUILD_DEVICE]         = Build.DEVICE;
		objParams[OBJPARAM_OSBUILD_PRODUCTBRAND]   = Build.BRAND;
		objParams[OBJPARAM_OSBUILD_PRODUCTMODEL]   = Build.MODEL;
	
		objParams[OBJPARAM_SDCARDROOT] = Config.sdcardRoot;
		objParams[OBJPARAM_SDCARDDIR] = Config.sdcardDir;
		objParams[OBJPARAM_LINKED_ROOT] = "android_linked_root";
		objParams[OBJPARAM_CLIENT_PACKAGE] = Config.packageName;
	}
	/// end data loading

	public static volatile int[] 	bufferB_ARGB8888 = null;
}
