/*
 * Drives an engine exposed through the NNG class from one background thread that keeps a wanted
 * state and a current state and moves the current state toward the wanted one. The public static
 * methods of ServerRunner forward to a lazily created StatusThread singleton. Its synchronized
 * setters record requests in a Wanted record (engine status, GPS status, location, NMEA,
 * orientation, queued calls) and wake the thread. On each pass runCycle compares Wanted with
 * Current under the thread's monitor, picks one action, copies both records and then performs the
 * action without the lock. Engine status reports come back through EngineStatus, which updates
 * Current and triggers GPS resets, hooks, service drops and shutdown.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.Application.D1;
import static com.cyvotor.igo.javaclient.Application.D2;
import static com.cyvotor.igo.javaclient.Application.D3;
import static com.cyvotor.igo.javaclient.Application.D4;
import static com.cyvotor.igo.javaclient.Application.D5;
import static com.cyvotor.igo.javaclient.Application.NNG_FullyLoaded;
import static com.cyvotor.igo.javaclient.Application.anApplication;
import static com.cyvotor.igo.javaclient.Application.checkForSDCard;
import static com.cyvotor.igo.javaclient.Application.getIgoActivity;
import static com.cyvotor.igo.javaclient.Application.getMapView;
import static com.cyvotor.igo.javaclient.Application.waitMediaScanning;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class ServerRunner {
	private final static String logname = "ServerRunner";
	
	public static volatile boolean background_navigation = false;
	
	//TODO update this if find another one!
	private static final String NOT_UNIQUE_22_AID = "9774D56D682E549C";
	
	
	
	/**
	 * Builds a short SD id by joining the first two characters of a card id with its characters 18
	 * to 25, so a 32-character CID gives a 10-character result; ids shorter than 26 characters
	 * yield null.
	 */
	private static String CID2SDId(String CID) { // card ids to SD id
		if (CID == null || CID.length() < 26) return null;
		return CID.substring(0, 2) + CID.substring(18,26);
	}
	
	/**
	 * Holds the engine status last reported through EngineStatus and the GPS status last pushed to
	 * the engine. Its fields are written under the StatusThread monitor, and runCycle acts on a
	 * clone so the values stay stable while the action runs.
	 */
	private final static class Current implements Cloneable {
		int status = NNG.NNG_ENGINE_CREATED;
		int gpsStatus = GPS_DISCONNECTED;

		/**
		 * Makes a shallow clone. It returns null only if clone throws, which Object.clone does not
		 * do for a class implementing Cloneable.
		 */
		public Current copy() {
			Current ret = null;
			try {
				ret = (Current) clone();
			} catch (CloneNotSupportedException e) {
				//should not ever happen
				D1(logname, "should not ever happen", e);
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * A status counts as changing unless it is one of the seven settled states listed.
		 * STARTING, RESTARTING, JUSTENTERINGMAINLOOP, JUSTLEAVINGMAINLOOP, STOPPING,
		 * SETTING_FOCUS, LOSING_FOCUS and any unknown value are all in transition.
		 */
		public boolean isChanging() {
			switch (status) {
			case NNG.NNG_ENGINE_CREATED:
			case NNG.NNG_ENGINE_ALMOST_STARTED:
			case NNG.NNG_ENGINE_STARTED:
			case NNG.NNG_ENGINE_STOPPED:
			case NNG.NNG_ENGINE_DESTROYED:
			case NNG.NNG_ENGINE_SET_FOCUS:
			case NNG.NNG_ENGINE_LOST_FOCUS:
				return false;
			default:
				break;
			}
			return true;
		}

		/**
		 * Foreground means ALMOST_STARTED, STARTED or SET_FOCUS. SETTING_FOCUS is not yet
		 * foreground, so orientation changes and the forced listener start wait until focus is
		 * set.
		 */
		public boolean isInForeground() {
			switch (status) {
			case NNG.NNG_ENGINE_ALMOST_STARTED:
			case NNG.NNG_ENGINE_STARTED:
			case NNG.NNG_ENGINE_SET_FOCUS:
				return true;

			default:
				return false;
			}
		}
		
		/**
		 * Both the location and the NMEA listener must be registered. If only one is registered
		 * this reports false, and checkStatus then re-applies the wanted listener setting.
		 */
		public boolean isListening() {
			return LocationListenerImpl.isListening() && NmeaListenerImpl.isListening();
		}
		
		/**
		 * Running covers the started states and all focus states. Unlike isInForeground it
		 * includes SETTING_FOCUS, LOSING_FOCUS and LOST_FOCUS, so a suspended engine still counts
		 * as running.
		 */
		public boolean isRunning() {
			switch (status) {
			case NNG.NNG_ENGINE_ALMOST_STARTED:
			case NNG.NNG_ENGINE_STARTED:
			case NNG.NNG_ENGINE_SETTING_FOCUS:
			case NNG.NNG_ENGINE_SET_FOCUS:
			case NNG.NNG_ENGINE_LOSING_FOCUS:
			case NNG.NNG_ENGINE_LOST_FOCUS:
				return true;
			}
			return false;
		}
	}

	/**
	 * The single worker that makes the lifecycle, GPS and location calls to NNG. Other threads
	 * change mWanted, and sometimes mCurrent, only inside synchronized methods and then call
	 * notifyStatusThread. The thread loops in runCycle, chooses one DO_* action per pass and
	 * sleeps on its own monitor when nothing is pending.
	 */
	private final static class StatusThread extends Thread implements Runnable {
		private final static int DO_LOWMEMORY = 1;
		private final static int DO_STARTENGINE = 3;
		private final static int DO_STOPENGINE = 5;
		private final static int DO_RESUMEENGINE = 6;
		private final static int DO_SUSPENDENGINE = 7;
		private final static int DO_SLEEP = 8;
		private final static int DO_ENGINESTATUS_TIMEOUT = 9;
		private final static int DO_ENGINESTATUS_AS_WANTED = 10;
		private final static int DO_RUNCYCLE = 12;
		private final static int DO_SETLOCATIONLISTENER = 13;
		private final static int DO_GPSSTATUS = 15;
		private final static int DO_ASSUME_GPS_CONNECTED = 16;
		private final static int DO_LOCCHANGED_NETWORK = 17;
		private final static int DO_LOCCHANGED_GPS = 18;
		private final static int DO_ORIENTATIONCHANGED = 19;
		private final static int DO_TIMECHANGE = 20;
		private final static int DO_CALLNNG = 21;
		private final static int DO_GARBAGECOLLECT = 22;
		private final static int DO_ANDROIDGO = 23;
		private final static int DO_INTERRUPTED = 24;
		private final static int DO_POLL_GPS_ENABLED = 25;
		private final static int DO_SATSCHANGED_GPS = 26;

		/**
		 * Floor for the foreground wait: whatever the configuration says, max_timeout_foreground
		 * never drops below 100 ms.
		 */
		private final static int min_timeout_foreground = 100;
		private final static int min_setlistener_timeout = 1000; // minimal pause between two set listener calls
		private final Wanted mWanted = new Wanted();
		private final Current mCurrent = new Current(); 
		/**
		 * Calls queued by callNNG for the current engine session. runCycle peeks at the head and
		 * updateStatus removes it in the same locked block, so each runnable is taken once. The
		 * queue is cleared when the engine reports RESTARTING.
		 */
		private final Queue<Runnable> wantCallNNG = new LinkedList<Runnable>();
		/**
		 * notifyStatusThread sets this flag, so a notification that arrives while the thread is
		 * busy makes the next do_sleep skip its wait once instead of being lost.
		 */
		private boolean notified = false; // required by wait
		/**
		 * Set when a wait is interrupted. checkAbnormalStatus then forces the wanted status to
		 * STOPPED, and once the engine is not running checkStatus returns DO_INTERRUPTED, which
		 * ends the loop.
		 */
		private boolean interrupted = false; // needed in order to switch off infinite sleep periods
		private boolean first_position_processed;
		/**
		 * Each *_processed_at mirrors a *_requested_at in mWanted. An event is pending while the
		 * two differ, and handling it copies the request stamp over.
		 */
		private long locChanged_processed_at;
		/**
		 * Time of the last GPS fix (location or NMEA) given to the engine. It drives the
		 * gps_lost_timeout check and the dropping of network positions; network positions never
		 * advance it.
		 */
		private long locChanged_valid_processed_at;
		private long nmeaReceived_processed_at; 
		private long satsChanged_processed_at;
		/**
		 * Set when Current first enters a changing state. checkStatus reports
		 * DO_ENGINESTATUS_TIMEOUT if the transition outlasts the startengine_timeout setting
		 * (default 120000 ms).
		 */
		private long status_changing_started_at;
		/**
		 * Time of the last listener change. It keeps at least min_setlistener_timeout ms between
		 * two DO_SETLOCATIONLISTENER actions.
		 */
		private long setLocationListener_processed_at = 0;
		/**
		 * Cache stamps for NNG.isOnTheRoad; each cached answer is reused for 5000 ms (see
		 * isOnTheRoad).
		 */
		private long ontheroad_was_true_at = 0;
		private long ontheroad_was_false_at = 0;
		/**
		 * Time of the last Resume. GPS-lost detection is held off for 30000 ms after it.
		 */
		private long resumed_at = 0;
		private int max_timeout_foreground = 0;
		/**
		 * Set by checkSleep on every pass. When it is true, do_sleep waits without the foreground
		 * cap and sets the engine's infinite-wait mode for the duration.
		 */
		private boolean sleep_well; // sleep indefinitely

		/**
		 * Time of the last do_garbagecollect. While the engine runs, the next one is due
		 * memorywatcher_timeout_foreground ms later.
		 */
		private long memorywatcher_last = SystemClock.elapsedRealtime();
		/**
		 * Stays true until the first DO_ASSUME_GPS_CONNECTED. While it is true, even a network
		 * location or an NMEA sentence first makes the engine be told GPS is connected.
		 */
		private boolean no_locchanged_yet = true;
		
		/**
		 * sleepIndex counts completed waits. The poll test stores the index it last ran at, so
		 * DO_POLL_GPS_ENABLED is issued at most once per sleep.
		 */
		int sleepTestIndex_poll_gps_enabled = 0;
		int sleepIndex = 0;
		/**
		 * A one-element flag that is also its own lock. do_sleep sets it and notifies before each
		 * wait, so waitForWait callers learn that the thread has reached its idle point.
		 */
		private boolean[] sleepEvent = {false};

		// NNG_StartEngine and NNG_StopEngine must be called only once!
		private boolean engineStarted = false;
		/**
		 * Caps the foreground wait at the smaller of the two configured foreground timeouts, but
		 * never below 100 ms: 500 and 2000 give 500, while 50 and 2000 give 100.
		 * resetGpsStatusVariables makes every request stamp equal its processed stamp, so no event
		 * is pending at start.
		 */
		StatusThread() {
			super(logname);
			max_timeout_foreground = Math.max(min_timeout_foreground, Math.min(Config.update_denied_timeout_foreground, Config.memorywatcher_timeout_foreground));
			resetGpsStatusVariables();
		}
		/**
		 * Maps an engine status constant to its name for logging. Unknown values give a
		 * placeholder text rather than an error.
		 */
		public static String EngineStatusName(int status) {
			String ret = "<update this table>";
			switch(status) {
			case NNG.NNG_ENGINE_CREATED: ret = "NNG_ENGINE_CREATED";break;
			case NNG.NNG_ENGINE_STARTING: ret = "NNG_ENGINE_STARTING";break;
			case NNG.NNG_ENGINE_RESTARTING: ret = "NNG_ENGINE_RESTARTING";break;
			case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP: ret = "NNG_ENGINE_JUSTENTERINGMAINLOOP";break;
			case NNG.NNG_ENGINE_ALMOST_STARTED: ret = "NNG_ENGINE_ALMOST_STARTED";break;
			case NNG.NNG_ENGINE_STARTED: ret = "NNG_ENGINE_STARTED";break;
			case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP: ret = "NNG_ENGINE_JUSTLEAVINGMAINLOOP";break;
			case NNG.NNG_ENGINE_STOPPING: ret = "NNG_ENGINE_STOPPING";break;
			case NNG.NNG_ENGINE_STOPPED: ret = "NNG_ENGINE_STOPPED";break;
			case NNG.NNG_ENGINE_DESTROYED: ret = "NNG_ENGINE_DESTROYED";break;
			case NNG.NNG_ENGINE_SETTING_FOCUS: ret = "NNG_ENGINE_SETTING_FOCUS";break;
			case NNG.NNG_ENGINE_SET_FOCUS: ret = "NNG_ENGINE_SET_FOCUS";break;
			case NNG.NNG_ENGINE_LOSING_FOCUS: ret = "NNG_ENGINE_LOSING_FOCUS";break;
			case NNG.NNG_ENGINE_LOST_FOCUS: ret = "NNG_ENGINE_LOST_FOCUS";break;

			}
			return ret;
		}
		/**
		 * Runs on every pass under the lock. An interrupted thread must stop the engine. If the
		 * NNG library never fully loaded, the wanted state falls back to CREATED, and because that
		 * check runs second it also replaces the interrupt's STOPPED.
		 */
		private void checkAbnormalStatus() {
			if (interrupted) {
				mWanted.status = NNG.NNG_ENGINE_STOPPED;
			}
			if (!NNG_FullyLoaded) {
				// if NNG did not get loaded we should not continue
				// there is no way, we can auto-correct it now
				mWanted.status = NNG.NNG_ENGINE_CREATED;
			}
		}
		
		/**
		 * Refines a DO_SLEEP decision. An unbounded sleep is allowed only when the engine is
		 * neither in foreground nor changing, and the app is fully paused or the engine is not
		 * running. If listeners are still registered and an activity exists, it first drops the
		 * wanted GPS listener and runs another pass, so the listeners are removed before the long
		 * sleep.
		 */
		private int checkSleep(int todo, IgoActivity igoActivity) {
			sleep_well = false;
			if (todo == DO_SLEEP) {
				if (mCurrent.isInForeground()) {
					sleep_well = false;
				} else
				if (mCurrent.isChanging()) {
					sleep_well = false;
				} else
				if (mWanted.prechecked_resumedStatus == ResumeHandler.State.FULLY_PAUSED) {
					D5(logname, "...fully paused, sleep well = true");
					sleep_well = true;
				} else
				if (!mCurrent.isRunning()) {
					D5(logname, "...engine is not running, sleep well = true");
					sleep_well = true;
				} 
				if (sleep_well && mCurrent.isListening() && igoActivity != null) {
					//Listener popups can only occur when the app is in foreground, 
					//not when there is no iGO Activity
					mWanted.gpsListener = false;
					todo = DO_RUNCYCLE;
				}
			}
			// Once per sleep, a running, settled engine without listeners is polled instead of
			// sleeping. updateStatus then calls update_denied, and runCycle's dispatch has no case
			// for DO_POLL_GPS_ENABLED, so nothing else happens on that pass.
			if (todo == DO_SLEEP && (sleepTestIndex_poll_gps_enabled != sleepIndex) && NNG_FullyLoaded && mCurrent.isRunning() && (!mCurrent.isChanging()) && (!mCurrent.isListening())) {
				sleepTestIndex_poll_gps_enabled = sleepIndex;
				todo = DO_POLL_GPS_ENABLED;
			}
			return todo;
		}
		
		/**
		 * Picks the single most urgent action by testing conditions in priority order and
		 * returning at the first match. The order is: transition timeout, transition in progress,
		 * low memory, engine status mismatch, AndroidGo work, listener changes, GPS status,
		 * location/NMEA/satellite events, GPS-lost timeout, orientation, time change, queued
		 * calls, periodic memory report, and finally sleep. Reordering the tests changes which
		 * events can hold back others. Callers must hold the monitor, because it reads and writes
		 * mWanted.
		 */
		private int checkStatus(Runnable call, long now, IgoActivity igoActivity, IMapView mapView) {
			int todo = DO_SLEEP; // what to do if there is no other todo
			// Recomputed on every pass: the listener is wanted only if both the engine side and
			// the UI side want it.
			mWanted.combined_gpslistener = mWanted.gpsListener && mWanted.ui_gpsListener;
			String provider = null;
			if (mWanted.loc != null) {
				provider = mWanted.loc.getProvider();
			}
			// A location whose provider is the network provider is routed to
			// do_locchanged_network. A missing location or a null provider counts as not network.
			mWanted.network_provider = (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER));
			
			if (mCurrent.isChanging() && isStopping()) { // it is too early to stop the engine:
				D5(logname, "StopEngine would not be called now.");
			}
			// A transition that began more than startengine_timeout ms ago is treated as hung: one
			// that started at 10000 with the default 120000 times out once now passes 130000.
			if (mCurrent.isChanging() && status_changing_started_at + Config.getInt("debug", "startengine_timeout", 120000) < now) {
				
				return DO_ENGINESTATUS_TIMEOUT;
			}
			// Stopping states pass this test, so a stop can still be issued while the engine is
			// stopping.
			if (mCurrent.isChanging() && !isStopping()) {
				return DO_SLEEP; // never interrupt NNG engine status transitions excepty by STOPPING
			}
			if (mWanted.lowMemory && mCurrent.isRunning()) {
				return DO_LOWMEMORY;
			}
			// When the engine status differs from the wanted one, the wanted status falls into
			// three groups. Stop-like targets stop a running or leaving engine and otherwise just
			// adopt the target. LOST_FOCUS starts a non-running engine first and suspends it on a
			// later pass. Foreground targets start a non-running engine, resume a running one, or
			// only adopt the status if it is already in foreground.
			if (mCurrent.status != mWanted.status) {
				switch (mWanted.status) {
				case NNG.NNG_ENGINE_STOPPED:
				case NNG.NNG_ENGINE_DESTROYED:
				case NNG.NNG_ENGINE_CREATED:
					//shut down things (background) when needed.					
					if (mCurrent.isRunning() || 
							mCurrent.status == NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP ||
							mCurrent.status == NNG.NNG_ENGINE_STOPPING) {
						return DO_STOPENGINE;
					}
					return DO_ENGINESTATUS_AS_WANTED; // warning, Activity will not stop now!
				case NNG.NNG_ENGINE_LOST_FOCUS:
					if (!mCurrent.isRunning()) {
						return DO_STARTENGINE; //warning: it will not suspend if not started!
					}
					return DO_SUSPENDENGINE;
				case NNG.NNG_ENGINE_ALMOST_STARTED:
				case NNG.NNG_ENGINE_STARTED:
				case NNG.NNG_ENGINE_SET_FOCUS:
					//start up something (foreground) when needed.
					if (!mCurrent.isRunning()) {
						return DO_STARTENGINE;
					}
					if (mCurrent.isInForeground()) {
						return DO_ENGINESTATUS_AS_WANTED;
					}
					return DO_RESUMEENGINE;
				}
			} else if (mCurrent.status==NNG.NNG_ENGINE_STOPPED && mWanted.status==NNG.NNG_ENGINE_STOPPED && engineStarted) {
				// a special case, when we need to call StopEngine with stopped engine
				return DO_STOPENGINE;
			}
			
			if (mWanted.prechecked_androidgo && mCurrent.isRunning()) {
				// as long as there are any AndroidGo actions, always process them
				return DO_ANDROIDGO;
			}
			// Listener changes are rate-limited and need an activity: with min_setlistener_timeout
			// 1000 and a last change at 5000, the next change can happen only after 6000.
			if (mWanted.combined_gpslistener != mCurrent.isListening() && setLocationListener_processed_at + min_setlistener_timeout < now && igoActivity != null) {
				return DO_SETLOCATIONLISTENER;
			}
			if (!mCurrent.isListening() && !mWanted.gpsListener && mWanted.ui_gpsListener && igoActivity != null && mCurrent.isInForeground()) {
				//we are the foreground, but GPS has not been turned on until now
				mWanted.gpsListener = true; // we need to set it up immediately
				return DO_RUNCYCLE;
			} 
			// While the engine is not running, none of the remaining engine calls may be made. An
			// interrupted thread exits here.
			if (!mCurrent.isRunning()) {
				if (interrupted) return DO_INTERRUPTED; // kill this thread at the next opportunity
				return todo;
			}
			// A GPS status different from the one the engine last received is pushed before any
			// fix is delivered.
			if (mWanted.gpsStatus != mCurrent.gpsStatus) {
				return DO_GPSSTATUS;
			}
			// A new location is pending. If the engine has not been told GPS is connected, a
			// connection is assumed first; the next pass sends that through DO_GPSSTATUS and a
			// later pass delivers the location, which stays pending meanwhile. Network positions
			// trigger the assumption only before the first one.
			if (mWanted.loc_requested_at != locChanged_processed_at && mWanted.loc != null) {
				if (provider != null && (!mWanted.network_provider || no_locchanged_yet) && mCurrent.gpsStatus != GPS_CONNECTED) {
					return DO_ASSUME_GPS_CONNECTED;
				}
				if (mWanted.network_provider) {
					return DO_LOCCHANGED_NETWORK;
				} else {
					return DO_LOCCHANGED_GPS;
				}
					 
			} else if (mWanted.nmea_requested_at != nmeaReceived_processed_at && mWanted.nmea != null) { // instead of classic (loc) they prefer nmea! (nmea would not be null!)
				if (no_locchanged_yet && mCurrent.gpsStatus != GPS_CONNECTED) {
					return DO_ASSUME_GPS_CONNECTED;
				}
				return DO_LOCCHANGED_GPS;
			} else if (mWanted.sats_requested_at != satsChanged_processed_at) {
				return DO_SATSCHANGED_GPS;
			}
			
			// GPS-lost timeout: GPS is connected, no valid fix has arrived for gps_lost_timeout
			// ms, and the last resume was more than 30000 ms ago. Setting the wanted status to
			// GPS_LOST makes the next pass report it through DO_GPSSTATUS.
			if (mCurrent.gpsStatus == GPS_CONNECTED &&
				locChanged_valid_processed_at + Config.gps_lost_timeout < now &&
				resumed_at + 30000 < now ) { //30000 is the assumed system pause threshold
				// if the GPS signal is lost without detection, we assume it to be lost, although
				// if the system is suspended, do not assume it, even if no GPS signal arrived
				mWanted.gpsStatus = GPS_LOST;
				D5(logname, "locChanged_valid_processed timed out");
				return DO_RUNCYCLE;
			}
			// Orientation is applied only while the engine is in foreground and a map view exists;
			// otherwise the request waits.
			if (mWanted.orientation != orientation_current && mCurrent.isInForeground() && mapView != null) {
				return DO_ORIENTATIONCHANGED;
			}
			if (mWanted.timeChange) {
				return DO_TIMECHANGE;
			}
			if (call != null) {
				return DO_CALLNNG;
			}
			// Periodic memory report while running: with a last run at 0 and a timeout of 60000,
			// it runs on the first pass after 60000.
			if (memorywatcher_last + Config.memorywatcher_timeout_foreground < now) {
				return DO_GARBAGECOLLECT;
			}
			return todo;
		}
		/**
		 * Records that a connection has been assumed. For a GPS location the fix time also counts
		 * as the last valid fix, so the lost-GPS timer starts from it; a network location leaves
		 * that timer alone. updateStatus makes the wanted status change itself.
		 */
		private void do_assume_gps_connected(Wanted wanted) {
			D5(logname, "GPS now assumed connected");
			no_locchanged_yet = false;
			if (!wanted.network_provider) {
				locChanged_valid_processed_at  = wanted.loc_requested_at;
			}
		}
		/**
		 * Reports the free Java memory to the engine and logs the free amount before and after.
		 * Shifting right by 10 divides by 1024 for the KB figures.
		 */
		private void do_garbagecollect(long now) {
			int free_before = Application.freeMemory();
			D5(logname, "Free memory = " + (free_before >> 10) + " KB");
			NNG.SetJavaFreeMemory(free_before);
			int free_after = Application.freeMemory();
			D5(logname, "After freeing = " + (free_after >> 10) + " KB  (Gain: "+( (0.0 + free_after - free_before)/1024.0)+" KB)");

			memorywatcher_last = now;
		}
		
		
		/**
		 * Forwards the wanted GPS status to the engine; updateStatus has already copied it into
		 * mCurrent. GPS_ENABLED is a one-shot signal: after it, both wanted and current become
		 * CONNECTED, so no further DO_GPSSTATUS follows.
		 */
		private void do_gpsstatus(int gpsStatus) {
			//gpsStatus = is already set by now
			switch (gpsStatus) {
			case GPS_DISCONNECTED:
				D5(logname,	"NNG.GpsConnect(false)");
				NNG.GpsConnect(false);
				break;
			case GPS_CONNECTED:
				D5(logname,	"NNG.GpsConnect(true)");
				NNG.GpsConnect(true);
				break;
			case GPS_LOST:
				D5(logname,	"NNG.GpsLost");
				NNG.GpsLost();
				break;
			case GPS_DENIED:
				D5(logname,	"NNG.GpsDenied");
				NNG.GpsDenied();
				break;
			case GPS_ENABLED:
				// The lock is needed because this code runs outside runCycle's lock while other
				// threads may write mWanted.gpsStatus.
				synchronized (this) {
					//update gpsStatus in an atomic manner
					mWanted.gpsStatus = GPS_CONNECTED;
					mCurrent.gpsStatus = GPS_CONNECTED;
				}
				D5(logname,	"NNG.GpsEnabled");
				NNG.GpsEnabled();
				break;
			}
		}
		/**
		 * Handles whichever of the location and NMEA requests are pending in the copied Wanted, so
		 * both can be delivered in one pass. Each is marked processed with its own request stamp
		 * and refreshes the last-valid-fix time.
		 */
		private void do_locchanged_gps(Wanted wanted) {
			if (wanted.loc_requested_at != locChanged_processed_at) {
				locChanged_processed_at = wanted.loc_requested_at;
				locChanged_valid_processed_at = wanted.loc_requested_at;
				NNG.onLocationChanged(wanted.loc);
			}
			if (wanted.nmea_requested_at != nmeaReceived_processed_at) {
				nmeaReceived_processed_at = wanted.nmea_requested_at;
				locChanged_valid_processed_at = wanted.nmea_requested_at;
				NNG.onNmeaReceived(wanted.nmea);
			}
			// Once this is set, do_locchanged_network drops network positions while a GPS fix is
			// fresh.
			first_position_processed = true;
		}
		/**
		 * A network position reaches the engine only if the engine is not on the road and no GPS
		 * fix is fresh, meaning within network_jelre_fanyalodunk_timeout ms of the last valid fix
		 * once a first position was processed. In every case it is marked processed so it is not
		 * reconsidered. It never updates the last-valid-fix time, so it cannot hold off GPS-lost
		 * detection.
		 */
		private void do_locchanged_network(Wanted wanted, long now) {
			if (isOnTheRoad(now)) {
				// If we are already in a fix, we cannot depend on location service. at least not on network provider (not sure what happens if we are using GPS provider)
				D5(logname, "Network position not used for navigation");
				// nothing to do
			} else	if (first_position_processed && (locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout > now)) {
				// if we continue to have a really gooooood GPS signal, we do now use network signal either.
				D5(logname, "Dropping network position as we have fresh GPS signal");
			} else {
				//speed is not provided by network provider, so it is set to zero
				//in order to disable Java mapmatching
				wanted.loc.setSpeed(0);
				NNG.onLocationChanged(wanted.loc);
				D3(logname, "network position processed. It will not affect our expiration timer.");
				D3(logname, String.format("proc time: %d, now: %d., delta: %d. First pos processed: %b",locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout,
						now, 
						locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout - now,
						first_position_processed
						));
				first_position_processed = true;
			}
			locChanged_processed_at = wanted.loc_requested_at;
		}
		/**
		 * Tells the engine about a new orientation only once its intro has ended. The orientation
		 * is recorded as current either way, so checkStatus stops reporting it.
		 */
		private void do_orientationchanged(int orientation, IMapView view) {
			D5(logname, "do_orientationchanged: " + orientation_current + " -> " + orientation);
			if (orientation_current != orientation && NNG.IsIntroEnded()) {
				NNG.OrientationChanged(orientation);
				D5(logname, "NNG.OrientationChanged completed");
			}
			orientation_current = orientation;
		}
		/**
		 * The resume time holds off GPS-lost detection for 30000 ms.
		 */
		private void do_resumeengine(long now) {
			D5(logname, "NNG.Resume prepare");
			NNG.Resume();
			D5(logname, "NNG.Resume done");
			resumed_at = now;
		}
		/**
		 * The stamp comparison makes repeated passes with the same request notify the engine only
		 * once.
		 */
		private void do_satschanged_gps(long sats_requested_at) {
			if (sats_requested_at != satsChanged_processed_at) {
				satsChanged_processed_at = sats_requested_at;
				NNG.onSatellitesChanged();
			}
		}
		
		/**
		 * Registers or removes both listeners according to the combined wish. It then stamps the
		 * current clock time so the rate limit in checkStatus applies.
		 */
		private void do_setlocationlistener(IgoActivity igoActivity, Wanted wanted) {
			LocationListenerImpl.setLocationListener(igoActivity, wanted.combined_gpslistener);
			NmeaListenerImpl.setNmeaListener(igoActivity, wanted.combined_gpslistener);
			setLocationListener_processed_at = SystemClock.elapsedRealtime();
		}
		/**
		 * Called from runCycle with the monitor held, so wait releases it and the synchronized
		 * setters can run. It first signals waitForWait callers, then skips the wait if a
		 * notification arrived since the last one. A good sleep waits
		 * memorywatcher_timeout_background ms, or without limit when that value is 0 or less; any
		 * other sleep is capped at max_timeout_foreground. Each completed wait clears notified and
		 * advances sleepIndex.
		 */
		private void do_sleep() {
			synchronized (sleepEvent) {
				sleepEvent[0] = true;
				sleepEvent.notifyAll();
			}
			// A notify sent while the thread was busy had no waiter to wake, so this flag stands
			// in for it.
			if (notified) {
				notified = false;
			} else {
				boolean fullyLoaded = false;
				try {
					if (sleep_well) {
						fullyLoaded = NNG_FullyLoaded;
						if (fullyLoaded) {
							NNG.setWaitInfinitely(true);
						}
						if (Config.memorywatcher_timeout_background > 0) {
							wait(Config.memorywatcher_timeout_background);
						} else {
							wait();
						}
					} else {
						wait(max_timeout_foreground);
					}
				} catch (InterruptedException e) {
					interrupted = true;
				} finally {
					// Turns the infinite-wait mode off on every exit path, including interruption,
					// but only if this call turned it on.
					if (fullyLoaded) {
						NNG.setWaitInfinitely(false);
					}
					notified = false;
					sleepIndex ++;
				}
			}
		}
		/**
		 * Starts the engine at most once until do_stopengine clears engineStarted. It needs a
		 * fully loaded library, sets start parameters from the activity if one exists, and picks a
		 * device id. It stops the server and exits the application if no id is found, or if after
		 * StartEngine the engine is neither changing nor running; mCurrent, which EngineStatus
		 * updates, is read under the lock for that check.
		 */
		private void do_startengine(Current current) {
			if (engineStarted) return;
			D3(logname, "do_startengine start");
			if (!NNG_FullyLoaded) {
				D2(logname, "Not starting engine as NNG not fully loaded");
				ServerRunner.stopServer();
				Application.exit(true);
				return;
			}
			IgoActivity igoActivity = getIgoActivity();
			if (igoActivity != null) {
				setStartEngineIntParams(igoActivity);
			}

			// Device id selection: models listed in gravis71g_build_model_names read a file.
			// Otherwise the android/locked_to setting picks one source, and imei falls back to the
			// android id. Any other value tries IMEI, then SD ids, then the android id.
			String deviceId = null;
			boolean found_gravis = false;
			// on Gravis 71G models the deviceId is read from /data/misc/wifi/gps_uuid
			String locked_to = Config.getString("android", "locked_to", Config.def_locked_to);
			for (String name : Config.gravis71g_build_model_names) {
				if (name.equals(android.os.Build.MODEL)) {
					found_gravis = true;
					break;
				}
			}
			final String UUID_FILENAME = "/data/misc/wifi/gps_uuid";
			if (found_gravis) {
				// Colons are stripped from the file's first line. An IOException leaves the id
				// null, so the later checks apply.
				try (BufferedReader fp = new BufferedReader(new FileReader(new File(UUID_FILENAME)))) {
					deviceId = fp.readLine();
					deviceId = deviceId.replaceAll(":", "");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if ("imei".equalsIgnoreCase(locked_to)) {
				deviceId = getImei(igoActivity);
				if (deviceId == null)
					deviceId = getAndroidId(igoActivity);
			} else if ("android.os.Build.SERIAL".equalsIgnoreCase(locked_to)) {
				deviceId = Build.SERIAL;
			} else if ("sdid".equalsIgnoreCase(locked_to)) {
				deviceId = getSDID(true);
			} else if ("cid".equalsIgnoreCase(locked_to)) {
				deviceId = getSDID(false);
			} else if ("android_id".equalsIgnoreCase(locked_to)) {
				deviceId = getAndroidId(igoActivity);
			} else {
				if (deviceId == null) {
					deviceId = getImei(igoActivity);
				}
				if (deviceId == null) {
					deviceId = getSDID(true);
				}
				if (deviceId == null) {
					deviceId = getAndroidId(igoActivity);
				}
			}

			// The configured debug id is used only when no real id was found.
			String debug_imei = Config.getString("debug", "imei", Config.def_imei);
			if (debug_imei != null && deviceId == null) {
				D3(logname, "debug imei: " + debug_imei);
				deviceId = debug_imei;
			}
			
			if (deviceId == null) {
				anApplication.alert(R.string.imei_error);
				D2(logname, "Not starting engine: neither IMEI nor AndroidId nor SD card id is available");
				ServerRunner.stopServer();
				Application.exit(true);
				return;
			}
			D5(logname, "Device ID: " + deviceId);
			NNG.SetDeviceId(deviceId);
			Application.saveCurrentLocale();
			DataInstaller.checkFactoryReset(igoActivity);
			// A stopped engine is reset to CREATED before a new start, so status reports begin
			// from the initial state.
			if (current.status == NNG.NNG_ENGINE_STOPPED) {
				D3(logname, "Resetting current.status to NNG.NNG_ENGINE_CREATED");
				mCurrent.status = NNG.NNG_ENGINE_CREATED;
			}
			D5(logname, "current.status = " + EngineStatusName(current.status));
			long before = SystemClock.elapsedRealtime();
			boolean status = NNG.StartEngine();
			long after = SystemClock.elapsedRealtime();
			D4(logname, "NNG.StartEngine "+(status?"OK":"problem")+". Elapsed time: " + (after - before));
			// check whether the engine actually started
			boolean error;
			synchronized(this) {
				D5(logname, "mCurrent.status = " + EngineStatusName(mCurrent.status));
				// Neither changing nor running means StartEngine returned with the engine settled
				// in a non-running state such as CREATED or STOPPED.
				error = (!mCurrent.isChanging()) && (!mCurrent.isRunning());
			}
			if (error) {
				D2(logname, "Engine start failed.");
				ServerRunner.stopServer();
				Application.exit(true);
			}
			D3(logname, "do_startengine end");
			engineStarted = true;
			return;
		}
		/**
		 * Does nothing unless a start was made. Clearing engineStarted allows a later
		 * do_startengine and ends the STOPPED-with-STOPPED case in checkStatus.
		 */
		private void do_stopengine() {
			if (!engineStarted) return;
			D3(logname, "do_stopengine start");
			NNG.StopEngine();
			NNG.SetIntroEnded(false);
			D3(logname, "NNG.StopEngine done");
			engineStarted = false;
			return;
		}
		private void do_suspendengine() {
			NNG.Suspend();
			int free = Application.freeMemory();
			D4(logname, "NNG.Suspend done: freeMemory = " + (free >> 10) + " KB");
			return;
		}
		private void do_timechange() {
			NNG.SendTimeChangedEvent();
		}

		/**
		 * Caches the engine's answer for 5000 ms: a true answer at 10000 is reused until 15000
		 * without calling the engine.
		 */
		private boolean isOnTheRoad(long now) {
			if (ontheroad_was_true_at + 5000 > now) {
				D5(logname, "ontheroad cached true");
				return true;
			} else if (ontheroad_was_false_at + 5000 > now) {
				D5(logname, "ontheroad cached false");
				return false;
			}
			boolean ontheroad = NNG.isOnTheRoad();
			if (ontheroad) {
				ontheroad_was_true_at = now;
			} else {
				ontheroad_was_false_at = now;
			}
			return ontheroad;
		}
		/**
		 * Callers must hold the monitor, which every caller here does. The notified flag covers
		 * the case where the thread has not reached wait yet.
		 */
		private void notifyStatusThread() {
			notified = true;
			notify();
		}
		/** 
		 * clears all GPS information
		 */
		private void resetGpsStatusVariables() {
			D5(logname, "resetGpsStatusVariables");
			mCurrent.gpsStatus = GPS_DISCONNECTED;
			mWanted.gpsStatus = GPS_DISCONNECTED;
			
			// ensures overflow will not affect the correctness of logic 
			long processed_at = SystemClock.elapsedRealtime() - 1;
			// Setting each processed stamp one below now, then copying it into the matching
			// request stamp, leaves no event pending. The last-valid-fix time is placed just past
			// the network timeout, so network positions are not dropped as fresh-GPS duplicates.
			locChanged_processed_at = processed_at;
			nmeaReceived_processed_at = processed_at;
			satsChanged_processed_at = processed_at;
			locChanged_valid_processed_at = SystemClock.elapsedRealtime() - Config.network_jelre_fanyalodunk_timeout - 1;
			first_position_processed = false;

			mWanted.loc_requested_at = locChanged_processed_at;
			mWanted.nmea_requested_at = nmeaReceived_processed_at;
			mWanted.sats_requested_at = satsChanged_processed_at;
		}
		
		/**
		 * The value -1 means no orientation has been applied yet. Wanted also starts at -1, so
		 * nothing is sent until wantOrientation is called; a RESTARTING report sets it back to -1.
		 */
		private int orientation_current = -1;
		/**
		 * Runs one pass. Prechecks that call into the engine run before locking. Under the
		 * monitor, the action is chosen, updateStatus does its bookkeeping and both states are
		 * copied. The action then runs unlocked on the copies, so setters never block on engine
		 * calls and values they set meanwhile are picked up next pass. Returns false only for
		 * DO_INTERRUPTED.
		 */
		private boolean runCycle() {
			int todo;
			int gpsStatus;
			IgoActivity igoActivity = getIgoActivity();
			IMapView mapView = getMapView();
			
			final long now = SystemClock.elapsedRealtime();
			// Computed outside the lock because it calls into the engine and AndroidGo.
			mWanted.prechecked_androidgo = mCurrent.isRunning() && NNG.IsIntroEnded() && AndroidGo.getInstance().hasActionsToProcess();
			mWanted.prechecked_resumedStatus = ResumeHandler.INSTANCE.getState();
			
			
			Runnable call;
			Current current; Wanted wanted;
			synchronized(this) {
				gpsStatus = mCurrent.gpsStatus;
				checkAbnormalStatus();
				call = wantCallNNG.peek();
				todo = checkStatus(call, now, igoActivity, mapView);
				todo = checkSleep(todo, igoActivity);
				// A pass that slept does nothing else; the next pass re-evaluates everything.
				if (todo == DO_SLEEP) {
					do_sleep();
					todo = DO_RUNCYCLE; //TODO the other sleep function and this sleep function above need to be unified
				}
				// Bookkeeping runs before the action and inside the lock, so a request that
				// arrives while the action runs is kept for the next pass instead of being cleared
				// by it.
				updateStatus(todo);
				wanted = mWanted.copy();
				current = mCurrent.copy();
			}
			boolean runCycle = true;
			D5(logname, "todo: " + todoName(todo));
			switch (todo) {
			default: break;
			//below we should not access to mWanted, as those values can change
			//different thread can update these fields while we process them, make sure
			//they cannot have their previous values (otherwise they get processed multiple times))
			case DO_LOWMEMORY:
				// Passes the free memory and the on_low_memory setting (default 12000000) to the
				// engine. updateStatus has already cleared the lowMemory flag.
				int mem_before = Application.freeMemory();
				int limit = Config.getInt("android", "on_low_memory", 12000000);
				D4(logname, "onLowMemory started: freeMemory = " + (mem_before >> 10) + " KB wanted = " + (limit >> 10) + " KB");
				NNG.SetJavaFreeMemory(mem_before);
				NNG.garbageCollect(limit, true);
				int mem_after = Application.freeMemory();
				D4(logname, "onLowMemory finished: freeMemory = " + (mem_after >> 10) + " KB");
				break;
			case DO_STARTENGINE: do_startengine(current); break;
			case DO_STOPENGINE: do_stopengine(); break;
			case DO_RESUMEENGINE: do_resumeengine(now); break;
			case DO_SUSPENDENGINE: do_suspendengine(); break;
			case DO_RUNCYCLE: break;
			case DO_SETLOCATIONLISTENER: do_setlocationlistener(igoActivity, wanted);break;
			case DO_GPSSTATUS: D5(logname, "do_gpsstatus: " + gpsStatusText(gpsStatus) + " -> " +
					gpsStatusText(wanted.gpsStatus));
			do_gpsstatus(wanted.gpsStatus); break;
			case DO_ASSUME_GPS_CONNECTED: do_assume_gps_connected(wanted);break;
			case DO_LOCCHANGED_NETWORK: do_locchanged_network(wanted, now);break;
			case DO_LOCCHANGED_GPS: do_locchanged_gps(wanted);break;
			case DO_ORIENTATIONCHANGED: do_orientationchanged(wanted.orientation, mapView);break;
			case DO_TIMECHANGE: do_timechange();break;
			// call is the head peeked under the lock, which updateStatus has already removed from
			// the queue.
			case DO_CALLNNG: call.run();break;
			case DO_GARBAGECOLLECT: do_garbagecollect(now);break;
			case DO_ANDROIDGO: AndroidGo.getInstance().process();break;
			// Ends the loop; run then detaches this thread from the singleton.
			case DO_INTERRUPTED:runCycle = false;break;
			case DO_SATSCHANGED_GPS: do_satschanged_gps(wanted.sats_requested_at);break;
			}
			return runCycle;
		}

		/**
		 * Fills the engine's integer parameter slots before StartEngine: the timeout and cache
		 * size come from config (defaults 120000 and 20000000), and the two screen size pairs come
		 * from the activity.
		 */
		private void setStartEngineIntParams(IgoActivity igoActivity) {
			NNG.intParams[NNG.INTPARAM_STARTENGINE_TIMEOUT] = Config.getInt("debug", "startengine_timeout", 120000); // startup timeout
			NNG.intParams[NNG.INTPARAM_CACHESIZE] =
					Config.getInt("debug", "cache_size", 20000000); // user cache memory size
			NNG.intParams[NNG.INTPARAM_screen_x] = igoActivity.mSize_x;
			NNG.intParams[NNG.INTPARAM_screen_y] = igoActivity.mSize_y;
			NNG.intParams[NNG.INTPARAM_screen_x2] = igoActivity.mSize_x2;
			NNG.intParams[NNG.INTPARAM_screen_y2] = igoActivity.mSize_y2;
		}
		/**
		 * Gives the logging name for an action code; it must list every DO_ constant.
		 */
		private static String todoName(int todo) {
			String ret = "todoName: <update this table>";
			switch (todo) {
			case DO_LOWMEMORY: ret = "DO_LOWMEMORY";break;
			case DO_STARTENGINE: ret = "DO_STARTENGINE";break;
			case DO_STOPENGINE: ret = "DO_STOPENGINE";break;
			case DO_RESUMEENGINE: ret = "DO_RESUMEENGINE";break;
			case DO_SUSPENDENGINE: ret = "DO_SUSPENDENGINE";break;
			case DO_SLEEP: ret = "DO_SLEEP";break;
			case DO_ENGINESTATUS_TIMEOUT: ret = "DO_ENGINESTATUS_TIMEOUT";break;
			case DO_ENGINESTATUS_AS_WANTED: ret = "DO_ENGINESTATUS_AS_WANTED";break;
			case DO_RUNCYCLE: ret = "DO_RUNCYCLE";break;
			case DO_SETLOCATIONLISTENER: ret = "DO_SETLOCATIONLISTENER";break;
			case DO_GPSSTATUS: ret = "DO_GPSSTATUS";break;
			case DO_ASSUME_GPS_CONNECTED: ret = "DO_ASSUME_GPS_CONNECTED";break;
			case DO_LOCCHANGED_NETWORK: ret = "DO_LOCCHANGED_NETWORK";break;
			case DO_LOCCHANGED_GPS: ret = "DO_LOCCHANGED_GPS";break;
			case DO_ORIENTATIONCHANGED: ret = "DO_ORIENTATIONCHANGED";break;
			case DO_TIMECHANGE: ret = "DO_TIMECHANGE";break;
			case DO_CALLNNG: ret = "DO_CALLNNG";break;
			case DO_GARBAGECOLLECT: ret = "DO_GARBAGECOLLECT";break;
			case DO_ANDROIDGO: ret = "DO_ANDROIDGO";break;
			case DO_INTERRUPTED: ret = "DO_INTERRUPTED";break;
			case DO_POLL_GPS_ENABLED: ret = "DO_POLL_GPS_ENABLED";break;
			case DO_SATSCHANGED_GPS: ret = "DO_SATSCHANGED_GPS";break;
			}
			return ret;
		}
		/**
		 * Does the bookkeeping for the chosen action inside the lock, before the action runs. It
		 * consumes one-shot requests, records the status the engine will receive, and refreshes
		 * the GPS-denied state for polls, starts and resumes.
		 */
		private void updateStatus(int todo) {
			switch (todo) {
			default: break;
			case DO_GARBAGECOLLECT: break;
			case DO_LOWMEMORY:  mWanted.lowMemory = false; break;
			case DO_POLL_GPS_ENABLED: update_denied(); break;
			case DO_STARTENGINE: update_denied(); break;
			case DO_RESUMEENGINE: update_denied(); break;
			// A hung transition shows the startup timeout popup and forces Current to CREATED
			// through EngineStatus. That call re-enters the monitor this thread already holds, and
			// it also resets GPS state and drops services.
			case DO_ENGINESTATUS_TIMEOUT:
				D2(logname, EngineStatusName(mCurrent.status) + " TIMEOUT");
				anApplication.cancelStartupTimeout();
				anApplication.startupTimeoutPopup();
				// never allow to change any further!
				EngineStatus(NNG.NNG_ENGINE_CREATED);
				break;
			// Adopts the wanted status without any engine call: wanting STOPPED while CREATED
			// simply sets Current to STOPPED.
			case DO_ENGINESTATUS_AS_WANTED:
				mCurrent.status = mWanted.status;
				break;
			case DO_TIMECHANGE:
				mWanted.timeChange = false;
				break;
			case DO_CALLNNG:
				wantCallNNG.poll();
				break;
			case DO_GPSSTATUS:
				mCurrent.gpsStatus = mWanted.gpsStatus;
				break;
			case DO_ASSUME_GPS_CONNECTED:
				mWanted.gpsStatus = GPS_CONNECTED;
				break;
			}
		}
		/**
		 * Reconciles the wanted GPS status with the system setting. If GPS is off the status
		 * becomes DENIED; if it was DENIED and GPS is now on, it becomes GPS_ENABLED, which
		 * do_gpsstatus later turns into CONNECTED.
		 */
		private void update_denied() {
			boolean isGpsDenied = LocationListenerImpl.isGpsDenied();
			D5(logname, "update_denied: isGpsDenied = " + isGpsDenied + ", ui_gpsListener = " + mWanted.ui_gpsListener + ", gpsStatus = " + mCurrent.gpsStatus + ", mWanted.gpsListener = " + mWanted.gpsListener);
			if (isGpsDenied) {
				D5(logname, "user had turned GPS off, while iGO was suspended");
				mWanted.gpsStatus = GPS_DENIED;
			}
			else if (mWanted.gpsStatus == GPS_DENIED) {
				D5(logname, "user had turned GPS on, while iGO was suspended");
				mWanted.gpsStatus = GPS_ENABLED;
			}
		}
		//all methods below are called by other threads
		public synchronized void EngineStatus(int status) {
			// Called from other threads with engine status reports. A focus change reported while
			// the engine is starting, restarting, stopping, or entering or leaving the main loop
			// is only answered with a wake-up. Any other status becomes Current, and the switches
			// below do the per-status follow-up work.
			int current = mCurrent.status;
			boolean wasChanging = mCurrent.isChanging();

			//delete events that were happened but erased any way by Suspend
			switch (status) {
			case NNG.NNG_ENGINE_LOSING_FOCUS:
			case NNG.NNG_ENGINE_LOST_FOCUS:
			case NNG.NNG_ENGINE_SETTING_FOCUS:
			case NNG.NNG_ENGINE_SET_FOCUS:
				switch (current) {
				case NNG.NNG_ENGINE_STOPPING:
				case NNG.NNG_ENGINE_RESTARTING:
				case NNG.NNG_ENGINE_STARTING:
				case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
				case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
					D4(logname, "EngineStatus: " + EngineStatusName(current) + " -> " +
							EngineStatusName(status) + " suppressed");
					notifyStatusThread();
					return;
				default:break;
				}
			default:break;
			}
			D4(logname, "EngineStatus: " + EngineStatusName(current) + " -> " +EngineStatusName(status));
			mCurrent.status = status;
			// The engine side wants listeners whenever the engine is running or in transition; the
			// UI flag still gates the combined value.
			mWanted.gpsListener = mCurrent.isRunning() || mCurrent.isChanging();
			// Only the first changing status of a transition starts the timer, so STARTING
			// followed by JUSTENTERINGMAINLOOP counts as one transition.
			if (mCurrent.isChanging() && !wasChanging) {
				status_changing_started_at = SystemClock.elapsedRealtime();
			}
			switch (status) {
			case NNG.NNG_ENGINE_CREATED:
			case NNG.NNG_ENGINE_RESTARTING:
				resetGpsStatusVariables();
				break;
			case NNG.NNG_ENGINE_STARTED:
				update_denied();
				D3(logname, "Starting postStartEngineHooks...");
				// Hooks run in list order on the reporting thread with the monitor held, after
				// update_denied.
				for (Runnable hook : postStartEngineHooks) {
					hook.run();
				}
				final IgoActivity startedActivity = Application.getIgoActivity();
				// started in the background, there is no activity to release
				if (startedActivity != null) {
					startedActivity.releaseFixedOrientation();
				}
				break;
			case NNG.NNG_ENGINE_STOPPED:
				resetGpsStatusVariables();
				break;
			case NNG.NNG_ENGINE_DESTROYED:
				resetGpsStatusVariables();
				break;
			}
			switch (status) {
			case NNG.NNG_ENGINE_RESTARTING:
				final IgoActivity restartedActivity = Application.getIgoActivity();
				if (restartedActivity != null) {
					restartedActivity.lockCurrentOrientation();
				}
				// Makes the next wanted orientation be re-applied after a restart.
				orientation_current = -1;
				break;
			default: break;
			}
			switch (status) {
			case NNG.NNG_ENGINE_CREATED:
			case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
			case NNG.NNG_ENGINE_STOPPING:
			case NNG.NNG_ENGINE_STOPPED:
			case NNG.NNG_ENGINE_DESTROYED:
				// Services are dropped for CREATED and for every status from leaving the main loop
				// through destruction.
				Application.dropServices(true);
				break;
			}
			switch (status) {
			case NNG.NNG_ENGINE_RESTARTING:
				// Bumping the session index makes callNNG reject runnables tagged with the old
				// index.
				engineIndex ++;
				D5(logname, "#wantCallNNG = " + wantCallNNG.size());
				wantCallNNG.clear(); // this is needed, because the runnables from the 
				// previous session are no longer applicable in the current session
			}
			switch (status) {
			case NNG.NNG_ENGINE_STOPPED:
				// A STOPPED report also sets the wanted status to STOPPED, so the thread does not
				// start the engine again.
				stopServer();
			}
			notifyStatusThread();
		}

/**
 * Queues a runnable only if its index matches the current session, as returned by getEngineIndex;
 * the thread is woken in either case.
 */
public synchronized void callNNG(Runnable call, int index) {
		if (index == engineIndex) {
			wantCallNNG.add(call);
		} else {
			D3(logname, "callNNG: dropped rotten callback " + index + " vs. " + engineIndex);
		}
		notifyStatusThread();
	}
		/**
		 * Relies on the numeric order of the NNG status constants: any status strictly between
		 * STARTED and STOPPED counts as stopping. It is not synchronized and is also polled by
		 * waitForClosingIgo.
		 */
		public boolean isStopping() {
			return (mCurrent.status > NNG.NNG_ENGINE_STARTED && mCurrent.status < NNG.NNG_ENGINE_STOPPED);
		}
		
		/**
		 * Only the latest location is kept. A newer one replaces an unprocessed older one, and its
		 * fresh stamp marks it pending.
		 */
		public synchronized void onLocationChanged(Location loc) {
			mWanted.loc_requested_at = SystemClock.elapsedRealtime();
			mWanted.loc = loc;
			notifyStatusThread();
		}
			
		public synchronized void onLowMemory() {
			mWanted.lowMemory = true;
			notifyStatusThread();
		}
		/**
		 * As with locations, only the latest sentence is kept and its stamp marks it pending.
		 */
		public synchronized void onNmeaReceived(String nmea) {
			mWanted.nmea_requested_at = SystemClock.elapsedRealtime();
			mWanted.nmea = nmea;
			notifyStatusThread();
		}
		public synchronized void onSatellitesChanged() {
			mWanted.sats_requested_at = SystemClock.elapsedRealtime();
			notifyStatusThread();
		}
		public synchronized void requestTimeChange() {
			mWanted.timeChange = true;
			notifyStatusThread();
		}
		@Override
		public void run() {
			try {
				boolean carryOn = true;
				while (carryOn) {
					carryOn = runCycle();
				}
			} finally {
				setStatusThread(null); // when finished we should attach a new thread to the singleton
			}
		}
		
		public synchronized void setGpsListener(boolean gpsListener) {
				mWanted.gpsListener = gpsListener;
				notifyStatusThread();
		}
		synchronized void uiWantGpsListener(boolean ui_wantGpsListener) {
			D5(logname, "uiWantGpsListener("+ui_wantGpsListener+")");
			// When the UI asks for location while GPS is switched off, the UI wish is left
			// unchanged and the status is steered to DENIED. Setting Current to CONNECTED makes
			// the two differ, so DO_GPSSTATUS reports the denial.
			if (ui_wantGpsListener && LocationListenerImpl.isGpsDenied()) {
				mCurrent.gpsStatus = GPS_CONNECTED;// inhibit requests for disabling GPS
				mWanted.gpsStatus = GPS_DENIED;
			} else {
				mWanted.ui_gpsListener = ui_wantGpsListener;
			}
			notifyStatusThread();
		}
	
		/** 
		 * This method helps the waitForWait of the ServerRunner. It waits until the status thread goes to sleep,
		 * but with a positive millis at most millis milliseconds.
		 */
		public void waitForWait(long millis) {
			// Clears the flag, which do_sleep sets, and waits on it. With millis above 0 it makes
			// one bounded wait, so a timeout or a spurious wake also returns. With millis at 0 or
			// less it loops until the flag is set. An interrupt returns at once.
			synchronized (sleepEvent) {
				sleepEvent[0] = false;
				while(!sleepEvent[0]) {
					D5(logname, "waitForWait begin");
					try {
						if (millis <=0) {
							sleepEvent.wait();
							continue;
						} else {
							sleepEvent.wait(millis);
						}
					} catch (InterruptedException e) {
						return;
					}
					break;
				}
				D5(logname, "waitForWait end");
			}
		}

		
		/**
		 * This method starts or closes an engine. It also tells iGO when his UI changed to background or foreground, including 
		 * lowmemory situations. In case of inmportant events it also wakes up iGO from his sleep. 
		 */
		public synchronized void want(int wantedEngineStatus) {
			// A LOST_FOCUS request is ignored while the wanted status is STOPPED or DESTROYED;
			// otherwise checkStatus would turn it into DO_STARTENGINE and start the stopped engine
			// again.
			switch (wantedEngineStatus) {
			case NNG.NNG_ENGINE_LOST_FOCUS:
				//delete events that were wanted but erased any way by Destroy or Stop
				switch (mWanted.status) {
				case NNG.NNG_ENGINE_STOPPED:
				case NNG.NNG_ENGINE_DESTROYED:
					D5(logname, "wantedStaus: ignoring request for " + EngineStatusName(wantedEngineStatus));
					wantedEngineStatus = mWanted.status;
				default: break;
				}
			default: break;
			}
			D5(logname, "wantedStatus: " + EngineStatusName(mWanted.status) + " -> " + EngineStatusName(wantedEngineStatus));
			mWanted.status = wantedEngineStatus;
			notifyStatusThread();
		}
		public synchronized void wantGpsStatus(int gpsStatus) {
			mWanted.gpsStatus = gpsStatus;
			notifyStatusThread();
		}
		public synchronized void wantOrientation(int orientation) {
			mWanted.orientation = orientation;
			notifyStatusThread();
		}
		/** stores the states the iGO engine wants to be in */
		private final static class Wanted implements Cloneable {
			/**
			 * Holds requests from other threads, written under the StatusThread monitor; runCycle
			 * copies it so actions see stable values. Object.clone is shallow, so loc is the same
			 * Location object in the copy.
			 */
			int status = NNG.NNG_ENGINE_CREATED;
			int gpsStatus = GPS_DISCONNECTED;
			/**
			 * The prechecked_* fields are filled by runCycle before it locks, not by other
			 * threads.
			 */
			ResumeHandler.State prechecked_resumedStatus;
			boolean prechecked_androidgo;
			boolean lowMemory = false;
			/**
			 * Volatile because GetOrientation reads it without the lock.
			 */
			volatile int orientation = -1;
			/**
			 * Each *_requested_at is an elapsedRealtime stamp. A value different from the
			 * StatusThread's matching processed stamp means the event is pending.
			 */
			long loc_requested_at;
			long nmea_requested_at;
			long sats_requested_at;
			boolean network_provider;
			boolean gpsListener = false;
			boolean combined_gpslistener; //= gpsListener && ui_gpsListener
			boolean ui_gpsListener = true; //UI wants location listener not wants means by default wants
			boolean timeChange = false;
			Location loc;
			String nmea;

			public Wanted copy() {
				Wanted ret = null;
				try {
					ret = (Wanted) this.clone();
				} catch (CloneNotSupportedException e) {
					//should not ever happen
					D1(logname, "should not ever happen", e);
					e.printStackTrace();
				}
				return ret;
			}

		}
	}

	/**
	 * GPS status codes shared by Wanted and Current. GPS_ENABLED is transient and becomes
	 * CONNECTED in do_gpsstatus.
	 */
	public static final int GPS_DISCONNECTED = 0;
	public static final int GPS_CONNECTED = 1;
	public static final int GPS_LOST = 2;
	public static final int GPS_DENIED = 3;
	public static final int GPS_ENABLED = 4;
		
	/**
	 * Each action carries the integer code that SendTouch passes to NNG.
	 */
	public static enum TouchAction {
		ACTION_DOWN(4),
		ACTION_MOVE(3),
		ACTION_UP(5),
		ACTION_CANCEL(9);
		public final int actionCode;
		private TouchAction(int actionCode) {
			this.actionCode = actionCode;
		}
	}
	
	/**
	 * Created lazily by getStatusThread and set back to null when its run loop ends.
	 */
	private static StatusThread statusThread = null;
	
	/**
	 * Returns the wanted orientation, which may not have been applied yet.
	 */
	public static int GetOrientation() {
		return getStatusThread().mWanted.orientation;
	}

	/**
	 * Sends key events to the engine directly on the caller's thread rather than through the
	 * status thread, then wakes that thread. Keys are ignored until NNG is fully loaded.
	 */
	public static void Key(int keyCode, boolean press) {
		if (!NNG_FullyLoaded) return;
		if (press) {
			NNG.KeyDown(keyCode);
		} else {
			NNG.KeyUp(keyCode);
		}
		notifyStatusThread();
	}
	
	public static void OrientationChanged(int orientation) {
		getStatusThread().wantOrientation(orientation);
	}
	
	/**
	 * Sends a touch event to iGO
	 * 
	 * @param position id of the touch pointer
	 * @param action action of event
	 * @param x horizontal position of the event
	 * @param y vertical position of the event
	 * @param deviceTimestamp time of the event
	 */
	public static void SendTouch(int position, TouchAction action, int x, int y, long deviceTimestamp) {
		// Like Key, this calls the engine on the caller's thread and is ignored until NNG is fully
		// loaded.
		if (!NNG_FullyLoaded) return;
		NNG.SendTouch(position, action.actionCode, x, y, deviceTimestamp);
	}
	
	public static void callNNG(Runnable call, int index) {
		getStatusThread().callNNG(call, index);
	}

	
	public static void EngineStatus(int status) {
		getStatusThread().EngineStatus(status);
	}
	
	public static String EngineStatusName(int status) {
		return StatusThread.EngineStatusName(status);
	}
	
	
	/**
	 * Joins the IMEI, the android id and the SD ids with their short forms, in that order, putting
	 * commas only between present parts: only an android id A and one card S with short form s
	 * gives "A,S,s". It returns an empty string when nothing is found, and can take seconds
	 * because getImei retries once per second.
	 */
	public static String getDeviceIDs() {
		final StringBuilder sb = new StringBuilder();
		String comma = "";
		IgoActivity igoActivity = Application.getIgoActivity();
		String imei = getImei(igoActivity);
		if (imei!=null) {
			sb.append(""+imei);
			comma = ",";
		}
		String androidId = getAndroidId(igoActivity);
		if (androidId != null) {
			sb.append(comma + androidId);
			comma = ",";
		}
		String sdid = getSDID(true);
		if (sdid!=null) {
			sb.append(comma + sdid);
		}
		String ret = sb.toString();
		D2(logname, "Device ids: " +(ret.length()==0?"null":ret));
		return ret;
	}

	/**
	 * Session counter, incremented on each RESTARTING report. Callers tag callNNG runnables with
	 * it, and it is volatile because it is read without a lock.
	 */
	private static volatile int engineIndex = 0;
	
	public static int getEngineIndex() {
		return engineIndex;
	}
	
	/**
	 * Tries up to getdeviceid_trycount times (default 5), sleeping one second after each failure.
	 * It uses getDeviceIdGemini(0) found by reflection when the config enables it, and
	 * TelephonyManager.getDeviceId otherwise. A toast is shown once, on the first failure. If
	 * every try fails the debug value is used; an id starting with seven zeros is rejected as
	 * null.
	 */
	private static String getImei(final IgoActivity igoActivity) {
		String imei = null;
		TelephonyManager tm = (TelephonyManager) anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		int trycount = Config.getInt("android", "getdeviceid_trycount", 5);
		Method getDeviceIdGemini = null;
		if (Config.getdeviceid_gemini) try {
			getDeviceIdGemini = tm.getClass().getMethod("getDeviceIdGemini", int.class);
		} catch (NoSuchMethodException e) {
			D1(logname, "no getDeviceIdGemini method", e);
		}
		boolean toast_shown = false;
		for (int i = 0; i < trycount; i++) {
			if (getDeviceIdGemini != null) try {
				imei = (String) getDeviceIdGemini.invoke(tm, 0);
				D5(logname, "getDeviceIdGemini(0) = " + ((imei==null)?"null":imei));
			} catch (Exception e) {
				D1(logname, "getDeviceIdGemini() invoke exception", e);
			} else {
				imei = tm.getDeviceId();
				D5(logname, "getDeviceId() = " + ((imei==null)?"null":imei));
			}
			if (imei != null) {
				// there are some versions where trailing spaces could be sent as IMEI
				imei = imei.trim();
				break;
			} else {
				D2(logname, "do_startengine: Retrying getDeviceId");
				if (!toast_shown && igoActivity != null) {
					showToast(igoActivity);
					toast_shown = true;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		String debug_imei = Config.getString("debug", "imei", Config.def_imei);
		if (imei == null && debug_imei != null) {
			D3(logname, "debug imei: \"" + debug_imei + "\"");
			imei = debug_imei;
		} else if (imei != null && imei.startsWith("0000000")) {
			imei = null;
		}
		D5(logname, "imei:" + ((imei==null)?"null":"\""+imei+"\""));
		return imei;
	}
		
	private static String getAndroidId(final IgoActivity igoActivity) {
		// The application's resolver, as the engine may start in the background with no activity.
		String androidId = Secure.getString(anApplication.getContentResolver(), Secure.ANDROID_ID);
		// The id is compared in upper case with a constant id that is treated as not identifying
		// the device, and a match is reported as null.
		if (androidId != null && NOT_UNIQUE_22_AID.equals(androidId.toUpperCase())) {
			androidId = null;
		}
		D5(logname, "androidId:" + ((androidId==null)?"null":androidId));
		return androidId;
	}
	
	/**
	 * Joins every card id from Mount.getCIDs with commas. With forID, each id is followed by its
	 * short form from CID2SDId when there is one, so cards A and B give "A,a,B,b". Returns null if
	 * no card id is found.
	 */
	private static String getSDID(boolean forID) {
		StringBuilder SDID_builder = new StringBuilder();
		boolean seen = true; // ->no comma
		for (String sdid : Mount.getCIDs(true)) {
			if (seen) {seen = false;} else {SDID_builder.append(",");}
			SDID_builder.append(sdid);
			if (forID) {
				sdid = CID2SDId(sdid);
				if (sdid != null) {
					SDID_builder.append(",");
					SDID_builder.append(sdid);
				}
			}
		}
		String SDID = SDID_builder.toString();
		D5(logname, "SD ID list:"+(SDID.length()==0? "null":SDID));
		return SDID.length()==0? null : SDID;
	}
	
	/**
	 * Lazy creation under the class lock. The new thread is started and then notified once, so its
	 * first pass skips sleeping even if it has not reached wait yet.
	 */
	public static synchronized StatusThread getStatusThread() {
		if (statusThread  == null) {
			statusThread = new StatusThread();
			statusThread.start();
			synchronized (statusThread) {
				statusThread.notifyStatusThread();
			}
		}
		return statusThread;
	}

	private static String gpsStatusText(int gpsStatus) {
		String ret = ""+gpsStatus;
		switch(gpsStatus) {
		case GPS_DISCONNECTED: ret = "GPS_DISCONNECTED"; break;
		case GPS_CONNECTED: ret = "GPS_CONNECTED"; break;
		case GPS_LOST: ret = "GPS_LOST"; break;
		case GPS_DENIED: ret = "GPS_DENIED"; break;
		case GPS_ENABLED: ret = "GPS_ENABLED"; break;
		}
		return ret;
	}
	
	public static void notifyStatusThread() {
		StatusThread statusThread = getStatusThread();
		// The thread's monitor is taken because notify requires it.
		synchronized (statusThread) {
			statusThread.notifyStatusThread();
		}
	}
	
	public static void onLocationChanged(Location loc) {
		getStatusThread().onLocationChanged(loc);
	}
	
	public static void onLowMemory() {
		getStatusThread().onLowMemory();
	}
	
	public static void onNmeaReceived(String nmea) {
		getStatusThread().onNmeaReceived(nmea);
	}

	public static void onSatellitesChanged() {
		getStatusThread().onSatellitesChanged();
	}

	public static void requestTimeChange() {
		getStatusThread().requestTimeChange();
	}

	public static void resumeServer() {
		getStatusThread().want(NNG.NNG_ENGINE_STARTED);
	}
	
	public static void setGpsListener(boolean gps) {
		getStatusThread().setGpsListener(gps);
	}
	
	private static synchronized void setStatusThread(StatusThread statusThread) {
		ServerRunner.statusThread = statusThread;
	}
	
	private static void showToast(final IgoActivity igoActivity) {
		igoActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast msg = Toast.makeText(igoActivity, R.string.querying_device_id,
						Toast.LENGTH_LONG);
				msg.show();
			}
		});
	}

	public static void startServer() {
		getStatusThread().want(NNG.NNG_ENGINE_STARTED);
	}

	/**
	 * Runs on its own thread because it blocks. It reloads config around the wait for media
	 * scanning and starts the engine only if the SD card check passes. It then waits up to 30 s
	 * for the status thread to go idle, and suspends again if no activity has appeared by then.
	 */
	public static void startServerAfterMediaScan(final boolean background) {
		Thread thread = new Thread(logname+".startServerAfterMediaScan") {
			public void run() {
				Config.reload(6);
				waitMediaScanning();
				Config.reload(7);
				if (checkForSDCard(false)) {
					startServer();
					ServerRunner.waitForWait(30000);
					if (background && getIgoActivity() == null) {
						D4(logname, "We are still in background: calling suspendServer");

						suspendServer();
					}
				}
			}
		};
		thread.start();
	}
	
	
	/**
	 * startServer, resumeServer, stopServer and suspendServer only set the wanted status; the
	 * status thread makes the engine calls later.
	 */
	public static void stopServer() {
		getStatusThread().want(NNG.NNG_ENGINE_STOPPED);
	}
	
	public static void suspendServer() {
		getStatusThread().want(NNG.NNG_ENGINE_LOST_FOCUS);
	}
	
	public static void uiWantGpsListener(boolean ui_wantGpsListener) {
		D5(logname, "uiWantGpsListener: " + ui_wantGpsListener);
		getStatusThread().uiWantGpsListener(ui_wantGpsListener);		
	}

/**
 * This method makes sure that if the ServerRunner is closing iGO, it waits (polling every 10 ms) until it has finished.  
 */
	public static void waitForClosingIgo() {
		// Reads the field without the class lock and returns at once if there is no thread or it
		// is not stopping. Otherwise it polls with 10 ms waits on the thread's monitor, releasing
		// it between checks so the thread's synchronized methods can proceed.
		StatusThread statusThread = ServerRunner.statusThread;
		if (statusThread == null || !statusThread.isStopping()) return;
		try {
			synchronized (statusThread) {
				while (statusThread.isStopping()) {
					statusThread.wait(10);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void waitForWait(long millis) {
		getStatusThread().waitForWait(millis);
	}
	
	public static void wantGpsStatus(int gpsStatus) {
		D5(logname, "wantGpsStatus(" + gpsStatusText(gpsStatus) + ") called");
		getStatusThread().wantGpsStatus(gpsStatus);
	}

	/**
	 * EngineStatus runs these on each STARTED report, in list order, on the reporting thread and
	 * under the status thread's monitor.
	 */
	public static final List<Runnable> postStartEngineHooks = new ArrayList<Runnable>();

}
