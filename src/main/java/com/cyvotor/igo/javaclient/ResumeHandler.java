/*
 * Decides whether the navigation app runs in the foreground, runs hidden, or is fully suspended,
 * and recomputes that from activity resume and pause, screen on and off, unlock, phone call state
 * and a periodic retest. Event handlers update a flag and then call doTheJob, which derives a new
 * State, resumes or pauses the app only when the state actually changes, and re-arms a retest
 * timer unless fully paused. When hidden with the screen on, it suspends if the engine says it is
 * not on the road, or if GPS fixes stay within a small area past the configured timeout. start
 * must run before events arrive, because the retest timer uses the handler it creates.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.matek.GeoArea;

import java.util.Vector;

/**
 * State machine to handle interactions between igo, screen, keyguard, and system-phone-ui. 
 */
public enum ResumeHandler {
	INSTANCE;
	
	private static final String logname = "ResumeHandler";
	
	public static enum State {
		/** Default state: igo is visible. */
		FOREGROUND,
		
		/** It is blocked by keyguard. */
		FOREGROUND_BLOCKED_BY_KEYGUARD,
		
		/** iGO is hidden, but running. */
		BACKGROUND,
		
		/** iGO is fully paused. There is nothing to do. */
		FULLY_PAUSED
	}
	
	/**
	 * Records which state the app was in when a call began, so the end of the call can decide
	 * whether to bring the app back.
	 */
	private static enum PhoneInterrupt {
		/** Not interrupted by the phone. */
		IBP_NO,
		
		/** Interrupted by the phone while in the background. */
		IBP_BG,
		
		/** Interrupted by the phone while in the foreground. */
		IBP_FG,
	}
	
	
	
	/**
	 * Until set by nativeLoaded, doTheJob forces FULLY_PAUSED without calling pauseApp or
	 * resumeApp.
	 */
	private boolean mNativeLoaded = false;
	private boolean mResumed = false;
	private boolean mScreenOn = true;
	private KeyguardManager mKeyguardManager;
	/**
	 * Last accepted phone state; the initial value, and anything other than RINGING or OFFHOOK,
	 * counts as idle.
	 */
	private String mPhoneState = "";
	
	private PhoneInterrupt mInterruptedByPhone = PhoneInterrupt.IBP_NO;
	
	private State mState = State.FOREGROUND;
	
	private HandlerWithWalltime mHandler;
	private Runnable mRetestRunnable;
	
	/**
	 * Times, in elapsedRealtime milliseconds, of the last engine answers; each answer counts for
	 * QueryOnTheRoadTimeout.
	 */
	private long ontheroad_was_true_at = 0;
	private long ontheroad_was_false_at = 0;
	private Runnable mIsOnTheRoadRunnable;
	
	/** Reset when in the foreground, when moving, or when a phone interruption ends. */
	private long should_not_had_shutdown_at;
	/**
	 * Area spanned by location fixes since the last resetMoving; null means none has been recorded
	 * since then.
	 */
	private GeoArea backgroundWalkArea;
	
	
	/**
	 * Precedence: resumed with the screen on gives a foreground state; otherwise a phone
	 * interruption keeps the app in BACKGROUND; otherwise, with the screen on, shouldShutdown
	 * decides; a resumed activity with the screen off changes nothing; otherwise
	 * ServerRunner.background_navigation chooses between BACKGROUND and FULLY_PAUSED.
	 */
	private synchronized void doTheJob() {
		if (!mNativeLoaded) {
			Application.D4(logname, "doTheJob: native not loaded");
			mState = State.FULLY_PAUSED;
		} else {
			final long current_elapsedRealtime = SystemClock.elapsedRealtime();
			
			State new_state;
			
			if (mResumed && mScreenOn) {
			    if (isKeyGuardOn()) {
			    	Application.D4(logname, "doTheJob: resumed  &&  screen on  &&  keyguard");
			    	new_state = State.FOREGROUND_BLOCKED_BY_KEYGUARD;
			    } else {
			    	Application.D4(logname, "doTheJob: resumed  &&  screen on  && no keyguard");
			    	new_state = State.FOREGROUND;
				}
			} else {
				if (mInterruptedByPhone != PhoneInterrupt.IBP_NO) {
					Application.D4(logname, "doTheJob: interrupted by phone");
					new_state = State.BACKGROUND;
				} else if (mScreenOn) {
					if (shouldShutdown(current_elapsedRealtime)) {
						Application.D4(logname, "doTheJob: nothing to do in the background");
						new_state = State.FULLY_PAUSED;
					} else {
						Application.D4(logname, "doTheJob: screen on");
						new_state = State.BACKGROUND;
					}
				} else if (mResumed) {
					Application.D4(logname, "doTheJob: resumed, this should be a transient state only");
					// Returns without touching the state or the timer; the next screen or pause
					// event recomputes.
					return;
				} else if (ServerRunner.background_navigation) {
					Application.D4(logname, "doTheJob: screen off, running in background");
					new_state = State.BACKGROUND;
				} else {
					Application.D4(logname, "doTheJob: nothing to do");
					new_state = State.FULLY_PAUSED;
				}
			}
			
			// Only a real transition calls resumeApp or pauseApp; FOREGROUND_BLOCKED_BY_KEYGUARD
			// is not foreground, so the keyguard pauses the app.
			final boolean actually_changed = (mState != new_state);
			mState = new_state;
	
			if (mState == State.FOREGROUND) {
				// Each foreground pass resets the baseline, so the shutdown timeout counts from
				// when the app left the foreground.
				resetMoving(current_elapsedRealtime);
				
				if (actually_changed) {
					resumeApp();
				}
			} else {
				if (actually_changed) {
					pauseApp();
				}
			}
	
			if (mState != State.FULLY_PAUSED) {
				// FULLY_PAUSED arms no timer, so only an outside event can leave it.
				startRetestTimer(current_elapsedRealtime);
			}
		}
	}
	
	private void handleScreenOn(boolean on) {
		log("Screen :" + (on ? "on" : "off") + " START. Current state: " + mState);
		mScreenOn = on;
		doTheJob();
		log("Screen :" + (on ? "on" : "off") + " END. Current state: " + mState);
	}
	
	private boolean isKeyGuardOn() {
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	private boolean isMoving() {
		return (backgroundWalkArea != null)  &&  (backgroundWalkArea.metricRadius() > Config.background_shutdown_distance);
	}
	
	/**
	 * A fresh true answer wins over a fresh false one. With both stale, it posts an engine query
	 * and answers true meanwhile, so a missing answer never causes shutdown. Example: true
	 * recorded at 10000 is used up to 14999; at 15000 a new query is posted.
	 */
	private boolean isOnTheRoad(long now) {
		if (ontheroad_was_true_at + QueryOnTheRoadTimeout > now) {
			Application.D4(logname, "ontheroad cached true");
			return true;
		} else if (ontheroad_was_false_at + QueryOnTheRoadTimeout > now) {
			Application.D4(logname, "ontheroad cached false");
			return false;
		} else {
			ServerRunner.callNNG(mIsOnTheRoadRunnable, ServerRunner.getEngineIndex());
			Application.D4(logname, "ontheroad faked true, will be recached soon");
			return true;
		}
	}

	private void killRetestTimer() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRetestRunnable);
		}
	}
	
	private static void log(final String str) {
		Application.D4(logname, str);
	}
	
	private void pauseApp() {
		log("pauseApp");
		Application.stopSensors();
		IgoActivity a = Application.getIgoActivity();
		if (a != null) {
			a.stopLocks(true);
		}
		ServerRunner.suspendServer();
	}
	
	/**
	 * Restarts the shutdown countdown from now and drops the recorded fixes, so movement is
	 * measured afresh.
	 */
	private void resetMoving(final long now) {
		should_not_had_shutdown_at = now;
		backgroundWalkArea = null;
	}
	
	private void resumeApp() {
		log("resumeApp");
		final IgoActivity a = Application.getIgoActivity();
		if (a != null) {
			// Locks start in phone mode when the interruption began in the foreground.
			a.startLocks(mInterruptedByPhone == PhoneInterrupt.IBP_FG);
			a.resumeMapView();
		}
		ServerRunner.resumeServer();
		Application.startSensors();
	}
	
	/**
	 * Only two transitions act: IBP_NO to IBP_FG restarts the locks in phone mode, and IBP_FG to
	 * IBP_NO reopens the activity after 2000 ms unless still in a call or disabled by config.
	 * Leaving IBP_BG does nothing.
	 */
	private void setInterruptedByPhone(final PhoneInterrupt newState, final boolean incall /* new state */) {
		
		Application.D4(logname, "setInterruptedByPhone: " +
			mInterruptedByPhone + " -> " + newState);
		
		final IgoActivity a = Application.getIgoActivity();
		
		switch (mInterruptedByPhone) {
		case IBP_BG:
			break;
		case IBP_FG:
			switch (newState) {
			case IBP_BG:
			case IBP_FG:
				// Do nothing
				break;
			default:
				if (incall) {
					Application.D4(logname, "setInterruptedByPhone: NOT coming back");
				} else {
					if (!Config.getBool("android", "disable_restart_after_phone_call",
						false)) {
						
						Application.D4(logname, "setInterruptedByPhone: coming back");
						
						// Bring iGO back to the foreground after a delay.
						if (a == null) {
							IgoActivity.startInForeground(2000);
						} else {
							// When an activity exists, the restart is started from its UI thread.
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IgoActivity.startInForeground(2000);
								}
							});
						}
					}
				}
				break;
			}
			break;
		default:
			switch (newState) {
			case IBP_FG:
				// Restart the locks in phone-interrupted mode.
				if (a != null) {
					a.stopLocks(false);
					a.startLocks(true);
				}
				break;
			default:
				break;
			}
		}
		
		// Stored only after the switch, which compares the old value against the new one.
		mInterruptedByPhone = newState;
	}
	
	/** Sleep in the background when not on the road, or when not moving for
	 * background_shutdown_timeout. On-the-road status is cached to limit communication with engine. */
	private boolean shouldShutdown(final long now) {
		// A non-positive timeout turns background shutdown off.
		if (Config.background_shutdown_timeout <= 0) {
			return false;
		}
	 
		boolean ret = false;
		
		final boolean isontheroad = isOnTheRoad(now);
		
		if (!isontheroad) {
			if (mState != State.FULLY_PAUSED) {
				Application.D4(logname+":shouldShutdown", "Not on the road: going to sleep");
			}
			ret = true;
		} else {
		
			final boolean ismoving = isMoving();
			
			if (isontheroad  &&  ismoving) {
				resetMoving(now);
				Application.D4(logname+":shouldShutdown", "On the road and moving");
			} else if (should_not_had_shutdown_at + Config.background_shutdown_timeout <= now) {
				Application.D4(logname+":shouldShutdown", "nothing happened for a while --> " +
					"iGO is forgotten --> going to sleep.");
				ret = true;
			}
				
		}
		
		return ret;
	}
	
	private void startRetestTimer(final long now) {
		killRetestTimer();
		
		// Fires at the shutdown deadline, but no sooner than 30 s from now. Example: baseline
		// 100000, timeout 600000, now 200000 gives max(700000, 230000), so a delay of 500000 ms.
		// The delay is relative, so the handler's wall clock can differ from elapsedRealtime.
		long retest_at = 
			Math.max(
				should_not_had_shutdown_at + Config.background_shutdown_timeout,
				now + BackgroundRetestTimeout
			);
		
		Application.D5(logname, "startRetestTimer: " + 
		    (retest_at - now) / 1000 + " secs from now on.");
		if (!mHandler.postDelayed(mRetestRunnable, (retest_at - now))) {
			Application.D2(logname, "startRetestTimer:postAtTime FAILED");
		}
	}
	
	private void userPresent() {
		log("User Present START. Current state: " + mState);
		doTheJob();
		log("User Present END. Current state: " + mState);
	}
	
	public synchronized State getState() {
		return mState;
	}
	/**
	 * Reads without the lock, so the value can be stale while another thread is changing it.
	 */
	public State getState_NOTSYNCHRONIZED() {
		Application.getIgoActivity();
		return mState;
	}
	
	public synchronized void nativeLoaded() {
		mNativeLoaded = true;
		log("Native Loaded: " + mNativeLoaded + ". Current state: " + mState);
		final IgoActivity a = Application.getIgoActivity();
		if (a != null) {
			// doTheJob is posted to the UI thread and runs after this lock is released. Without an
			// activity, nothing recomputes until the next event.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doTheJob();
				}
			});
		}
		log("Native Loaded END. Current state: " + mState);
	}
	
	public synchronized void onLocationChanged(Location location) {
		// Fixes from providers other than gps are passed on as null rather than dropped.
		if ((location != null)  &&  (!"gps".equalsIgnoreCase(location.getProvider()))) {
			location = null;
		}
		if (backgroundWalkArea != null) {
			backgroundWalkArea.extend(location);
		} else {
			backgroundWalkArea = new GeoArea(location);
		}
	}
	
	public synchronized void pauseCalled() {
		log("onPause START. Current state: " + mState);
		mResumed = false;
		doTheJob();
		log("onPause END. Current state: " + mState);
	}
	
	public synchronized void resumeCalled() {
		log("onResume START. Current state: " + mState);
		mResumed = true;
		doTheJob();
		log("onResume END. Current state: " + mState);
	}
	
	public void retest(long delay) {
		if (mHandler != null) {
			// Adds an extra retest without removing the one already pending, unlike
			// startRetestTimer.
			mHandler.postDelayed(mRetestRunnable, delay);
		}
	}
	
	public synchronized void setPhoneState(final String newState) {
		log("setPhoneState START. Current state: " + mState);
		
		PhoneInterrupt from_state = mInterruptedByPhone;
		State from_ui_state = mState;
		
		final boolean prev_state_idle;
		// Derived from the stored state before it is replaced.
		if ("RINGING".equals(mPhoneState)  ||  "OFFHOOK".equals(mPhoneState)) {
			prev_state_idle = false;
		} else {
			prev_state_idle = true;
		}
		
		final boolean new_state_idle;
		if ("RINGING".equals(newState)  ||  "OFFHOOK".equals(newState)) {
			new_state_idle = false;
		} else if ("IDLE".equals(newState)) {
			new_state_idle = true;
		} else {
			// Unknown strings return before anything changes, including the mute.
			Application.D4(logname,
				"setPhoneState END. Ignoring unknown phone state: " + newState);
			return;
		}
		
		log("setPhoneState " + mPhoneState + " -> " + newState);
		
		// Muted whenever the new state is busy.
		Application.setMuted(!new_state_idle);
		
		if (prev_state_idle) {
			if (!new_state_idle) {
				// idle -> busy
				if (from_state == PhoneInterrupt.IBP_NO) {
					// Idle to busy records where the app was; an interruption already in progress
					// is kept. Example: in FOREGROUND, RINGING gives IBP_FG, and a later IDLE
					// resets movement and schedules the restart.
					switch (from_ui_state) {
					case FOREGROUND_BLOCKED_BY_KEYGUARD:
					case FOREGROUND:
						from_state = PhoneInterrupt.IBP_FG;
						break;
					case BACKGROUND:
						from_state = PhoneInterrupt.IBP_BG;
						break;
					default:
						from_state = PhoneInterrupt.IBP_NO;
						break;
					}
				}
			} else {
				// idle -> idle
				from_state = PhoneInterrupt.IBP_NO;
			}
		} else {
			if (!new_state_idle) {
				// busy -> busy
			} else {
				// busy -> idle
				if (from_state != PhoneInterrupt.IBP_NO) {
					// The call counts as activity, so the shutdown countdown restarts when it
					// ends.
					resetMoving(SystemClock.elapsedRealtime());
				}
				from_state = PhoneInterrupt.IBP_NO;
			}
		}
		
		setInterruptedByPhone(from_state, !new_state_idle);
		
		// Updated after setInterruptedByPhone and before doTheJob, which reads the interruption
		// flag.
		mPhoneState = newState;
		
		doTheJob();
		
		log("setPhoneState END. Current state: " + mState);
	}
	
	public synchronized void start(Activity a) {
		final long current_elapsed = SystemClock.elapsedRealtime();
		
		if (mHandler != null) {
			// Closing the old handler clears its queue and ends its thread.
			mHandler.close();
		}
		mHandler = new HandlerWithWalltime(a);
		mRetestRunnable = new RetestRunnable();
		mIsOnTheRoadRunnable = new IsOnTheRoadRunnable();
		
		mKeyguardManager = (KeyguardManager)Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
		
		mState = State.FOREGROUND;
		mNativeLoaded = false;
		mScreenOn = true;
		backgroundWalkArea = null;
		
		startRetestTimer(current_elapsed);
		resetMoving(SystemClock.elapsedRealtime());
		Application.anApplication.registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		final IntentFilter fsc = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		fsc.addAction(Intent.ACTION_SCREEN_ON);
		Application.anApplication.registerReceiver(mScreenReceiver, fsc);
	}
	
	public synchronized void stop() {
		// Needs a prior start, since mHandler is used unchecked.
		killRetestTimer();
		mHandler.close();
		
		Application.anApplication.unregisterReceiver(mScreenReceiver);
		Application.anApplication.unregisterReceiver(mUserPresentReceiver);
	}
	
	/**
	 * Milliseconds: the minimum retest period and how long an on-the-road answer is reused.
	 */
	private static final long BackgroundRetestTimeout = 30000;
	private static final long QueryOnTheRoadTimeout = 5000;
	
	
	/**
	 * Broadcasts arrive on the main thread; the lock is taken inside doTheJob.
	 */
	BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			userPresent();
		}
	};
	
	BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String s = i.getAction();
			if (s.equals(Intent.ACTION_SCREEN_OFF)) {
				handleScreenOn(false);
			} else if (s.equals(Intent.ACTION_SCREEN_ON)) {
				handleScreenOn(true);
			}
		}
	};

	/**
	 * Timer queue on System.currentTimeMillis with one worker thread; due tasks run on the
	 * activity's UI thread. Entries hold delays relative to mDelayBase, sorted ascending, all
	 * guarded by mSignal.
	 */
	private static final class HandlerWithWalltime {
		private final Activity mActivity;
		private static final class Entry {
			public Entry(long d, Runnable r) {
				delay = d;
				runnable = r;
			}
			public long delay;
			public Runnable runnable;
		}
		private Thread mTimerThread = null;
		private final Vector<Entry> mTasks = new Vector<Entry>();
		/**
		 * A new String is a distinct object, unlike an interned literal, so no other code shares
		 * this lock.
		 */
		private final String mSignal = new String("HandlerWithWalltime.mSignal");
		private long mDelayBase = 0;
		
		public HandlerWithWalltime(Activity a) {
			mActivity = a;
		}
		
		/**
		 * Example: base 1000, delays 5000 and 8000, now 3000 gives 3000 and 6000 with base 3000.
		 * If the clock moves back, only the base moves, so the remaining delays are kept.
		 */
		private void adjustDelays(final long now) {
			if (now < mDelayBase) {
				mDelayBase = now;
			} else if (now > mDelayBase) {
				long elapsed_since;
				elapsed_since = now - mDelayBase;
				for (Entry e : mTasks) {
					e.delay -= elapsed_since;
				}
				mDelayBase += elapsed_since;
			} 
		}
		
		public void close() {
			// The interrupt makes the worker leave its loop and clear mTimerThread itself.
			synchronized (mSignal) {
				mTasks.removeAllElements();
				if (mTimerThread != null) {
					mTimerThread.interrupt();
				}
			};
		}
		
		public boolean postDelayed(Runnable r, long delay) {
			synchronized (mSignal) {
				adjustDelays(System.currentTimeMillis());
				// Keep the list sorted by delay: insert right after the last item
				// that is not later than the new one.
				int i = mTasks.size();
				// Equal delays keep posting order. Example: delays [100, 300, 300] place 300 at
				// index 3 and 200 at index 1.
				while (i > 0  &&  delay < mTasks.get(i - 1).delay) {
					--i;
				}
				mTasks.insertElementAt(new Entry(delay, r), i);
				if (mTimerThread == null) {
					mTimerThread = new Thread(mTimerRunnable, "HandlerWithWalltime.mTimerThread");
					mTimerThread.start();
				}
				// Wakes the worker so it re-evaluates the head of the queue.
				mSignal.notify();
				return true;
			}
		}
		public void removeCallbacks(Runnable r) {
			synchronized (mSignal) {
				// Walks backward so removals don't shift indices not yet visited; every entry
				// holding the same Runnable object is removed.
				for (int i = mTasks.size(); i > 0; ) {
					--i;
					if (mTasks.get(i).runnable == r) {
						mTasks.remove(i);
					}
				}
				mSignal.notify();
			};
		}

		private final Runnable mTimerRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (mSignal) {
					// Waits release mSignal; a notify ends the wait early and the loop recomputes.
					// The worker is not the UI thread, so runOnUiThread posts the task rather than
					// running it under this lock.
					for (;;) {
						try {
							if (mTasks.size() == 0) {
								mSignal.wait();
							} else {
								adjustDelays(System.currentTimeMillis());
								long wait_for = mTasks.get(0).delay;
								if (wait_for > 0) {
									mSignal.wait(wait_for);
								} else {
									Runnable r = mTasks.remove(0).runnable;
									mActivity.runOnUiThread(r);
								}
							}
						} catch (InterruptedException ex) {
							mTimerThread = null;
							break;
						}
					}
				}
			}
		};
	}
	
	private final class RetestRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (ResumeHandler.this) {
				log("RetestRunnable.run START. Current state: " + mState);
				doTheJob();
				log("RetestRunnable.run END. Current state: " + mState);
			}
		}
	}
	
	/**
	 * Stores the engine answer with its time, then reruns doTheJob, which uses that cached answer
	 * for the next 5000 ms.
	 */
	private final class IsOnTheRoadRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (ResumeHandler.this) {
				final long now = SystemClock.elapsedRealtime();
				if (NNG.isOnTheRoad()) {
					ontheroad_was_true_at = now;
				} else {
					ontheroad_was_false_at = now;
				}
				doTheJob();
			}
		}
	}
}
