/*
 * Shared input and lifecycle logic for map views. It turns Android key and touch events into calls
 * to ServerRunner. Keys become iGO key codes sent with a pressed or released flag. Touches become
 * per-pointer touch messages in coordinates mapped by the owner. Events it does not handle are
 * passed back to the owner's superonKeyDown or superonKeyUp. The owner must be both an IMapView
 * and a View, because it is cast to both, and init registers it with Application. The alt and
 * shift flags carry state from a modifier key press to the next character key release.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ServerRunner;

/**
 * Helper class that implements common functionality of map views
 */
class CommonMapView {
    private static final String logname = "CommonMapView";

    /**
     * Bit 16 is ORed onto every character code by charToSend, so 'a' (97) is sent as 65633. This
     * keeps character keys apart from the small named codes below.
     */
    public final static int IGO_KEYCODE_UNICODE = 65536;
    public final static int IGO_KEYCODE_ENTER = 13;
    public final static int IGO_KEYCODE_BACKSPACE = 8; // delete
    public final static int IGO_KEYCODE_PREVSCREEN = 4; // escape
    public final static int IGO_KEYCODE_MENU = 200;
    public final static int IGO_KEYCODE_LEFT = 37; // arrows
    public final static int IGO_KEYCODE_UP = 38;
    public final static int IGO_KEYCODE_RIGHT = 39;
    public final static int IGO_KEYCODE_DOWN = 40;

    /**
     * Both fields refer to the same owner object, held under its two required types.
     */
    private final IMapView mIOwner;
    private final View mVOwner;

    /**
     * True between surfaceCreated and surfaceDestroyed. It is volatile because surface callbacks
     * and readers may run on different threads.
     */
    volatile boolean paintTaskActive = false;

    /**
     * Set when a modifier key goes down. The flags are cleared only after a non-system character
     * key is released, so one modifier press applies to the next character key.
     */
    public boolean altPressed = false;
    public boolean shiftPressed = false;

    private KeyCharacterMap km;

    private long last_drag;

    /**
     * Throws ClassCastException unless the owner implements IMapView and extends View. The key map
     * comes from the built-in keyboard and is used for alt and shift translation.
     */
    CommonMapView(Object owner) {
        km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
        last_drag = 0;
        mIOwner = (IMapView) owner;
        mVOwner = (View) owner;
        mVOwner.setId(1234);
    }

    /**
     * Maps the sign of direction to raise, lower or same. Same, used on key release, changes
     * nothing but still triggers the volume UI and the feedback sound.
     */
    private void adjustVolume(int direction) {
        AudioManager audioManager = (AudioManager)mVOwner.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(Application.getSoundStream(),
                direction > 0 ? AudioManager.ADJUST_RAISE : (direction<0 ?  AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME),
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * The view must be focusable and focused to receive the key events routed through onKeyDown
     * and onKeyUp.
     */
    void init() {
        Application.setMapView(mIOwner);
        mVOwner.setFocusable(true);
        mVOwner.setFocusableInTouchMode(true);
        mVOwner.requestFocus();
    }

    /**
     * Clears the registration made in init, so Application no longer refers to a detached view.
     */
    public synchronized void onDetachedFromWindow() {
        Application.D4(logname, "onDetachedFromWindow");
        Application.setMapView(null);
    }

    /**
     * True only when muting is enabled (default true) and the device name is "audiofocus" in any
     * case. With the default name "android", volume keys are handled here.
     */
    private boolean isVolumeKeyEventHandledByOS() {
        return Config.getBool("sound", "android_muting_device", true) &&
                Config.getString("sound", "android_muting_device_name", "android").equalsIgnoreCase("audiofocus");
    }

    /**
     * Returns true when the key was consumed. False lets Android handle it, for example volume
     * keys under OS handling, or the eject key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        Application.D4(logname, "onKeyDown: " + keyCode + "," + event);
        int flags = event.getFlags();
        // Only keys flagged as coming from the system are handled here, the rest go to the host
        boolean fromSystem = ((flags & KeyEvent.FLAG_FROM_SYSTEM) != 0);
        if (!fromSystem) {
            res = mIOwner.superonKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_ENTER, true);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_PREVSCREEN, true);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_MENU, true);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Returning false lets the system change the volume itself; otherwise the
                    // sound stream chosen by Application is raised here.
                    if (isVolumeKeyEventHandledByOS())
                        res = false;
                    else
                        adjustVolume(+1);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (isVolumeKeyEventHandledByOS())
                        res = false;
                    else
                        adjustVolume(-1);
                    break;
                case KeyEvent.KEYCODE_MEDIA_EJECT:
                    res = false;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_BACKSPACE, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_LEFT, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_UP, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_RIGHT, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_DOWN, true);
                    break;
                // The modifier is recorded for charToSend and also passed to the host, so normal
                // modifier handling still happens.
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    altPressed = true;
                    res = mIOwner.superonKeyDown(keyCode, event);
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    shiftPressed = true;
                    res = mIOwner.superonKeyDown(keyCode, event);
                    break;
                default:
                    // All system events (even those that should result in concrete actions) should be handled by
                    // host (of both varieties)
                    if (event.isSystem())
                        res = mIOwner.superonKeyDown(keyCode, event);
                    else {
                        // A character key is sent with the unicode bit set, translated through any
                        // pending alt or shift modifier.
                        ServerRunner.Key(charToSend(keyCode, event), true);
                    }
            }
        }
        return res;
    }

    /**
     * Mirrors onKeyDown, sending the same iGO codes with the pressed flag false, so each press the
     * server sees gets a matching release.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;
        Application.D4(logname, "onKeyUp: " + keyCode + "," + event);
        int flags = event.getFlags();
        // Only keys flagged as coming from the system are handled here, the rest go to the host
        boolean fromSystem = ((flags & KeyEvent.FLAG_FROM_SYSTEM) != 0);
        if (!fromSystem) {
            res = mIOwner.superonKeyUp(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_ENTER, false);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_PREVSCREEN, false);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_MENU, false);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // A release of either volume key calls adjustVolume(0), which leaves the level
                    // unchanged.
                    if (isVolumeKeyEventHandledByOS())
                        res = false;
                    else
                        adjustVolume(0);
                    break;
                case KeyEvent.KEYCODE_MEDIA_EJECT:
                    res = false;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_BACKSPACE, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_LEFT, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_UP, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_RIGHT, false);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ServerRunner.Key(CommonMapView.IGO_KEYCODE_DOWN, false);
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // Modifier releases leave altPressed and shiftPressed set; they are reset only
                    // after the next character key release.
                    res = mIOwner.superonKeyUp(keyCode, event);
                    break;
                default:
                    // All system events (even those that should result in concrete actions)
                    // should be handled by host (of both varieties)
                    if (event.isSystem())
                        res = mIOwner.superonKeyUp(keyCode, event);
                    else {
                        ServerRunner.Key(charToSend(keyCode, event), false);
                        // Resetting here ends a modifier's effect after one character, even if the
                        // modifier key is still physically held.
                        altPressed = false;
                        shiftPressed = false;
                    }
            }
        }
        return res;
    }

    /**
     * Alt takes precedence over shift. Without either, the event's own unicode char is used. A key
     * with no character yields 0, which is sent as 65536.
     */
    private int charToSend(int keyCode, KeyEvent event) {
        int toSend;
        if (altPressed) {
            toSend = km.get(keyCode, KeyEvent.META_ALT_ON);
        } else if (shiftPressed) {
            toSend = km.get(keyCode, KeyEvent.META_SHIFT_ON);
        } else {
            toSend = event.getUnicodeChar();
        }
        toSend |= CommonMapView.IGO_KEYCODE_UNICODE;
        return toSend;
    }

    public boolean onTouchEvent(MotionEvent e) {
        PointF pt;
        //The action code of the event, masked off to contain only the motion-specific information.
        int m = e.getAction();
        // Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP for
        // any pointer match their cases.
        m &= MotionEvent.ACTION_MASK;
        switch (m) {
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is sent with its own id
                // and mapped position.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    pt = mIOwner.mapMousePoints(e.getX(i), e.getY(i));
                    int x = (int) pt.x;
                    int y = (int) pt.y;
                    ServerRunner.SendTouch(e.getPointerId(i), ServerRunner.TouchAction.ACTION_MOVE, x, y, e.getEventTime());
                }
                long now = SystemClock.elapsedRealtime();
                // Throttles drags. With dragprocesstime 50, last_drag 1000 and now 1020, it sleeps
                // 30 ms. Gaps of zero or less, or 1000 ms or more, do not sleep.
                long dtime = last_drag + Config.dragprocesstime - now;
                if (dtime > 0 && dtime < 1000)
                    try {
                        Thread.sleep(dtime);
                    } catch (InterruptedException ee) {
                    }
                // This is the time taken before the sleep, so the next move is measured from this
                // event's arrival.
                last_drag = now;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index picks the one pointer that went up or down, unlike moves, which
                // report all pointers.
                int pidx = e.getActionIndex();
                int pid = e.getPointerId(pidx);

                // Defaults to up, so ACTION_UP and ACTION_POINTER_UP need no further check.
                ServerRunner.TouchAction type = ServerRunner.TouchAction.ACTION_UP;
                if (m == MotionEvent.ACTION_POINTER_DOWN || m == MotionEvent.ACTION_DOWN) {
                    type = ServerRunner.TouchAction.ACTION_DOWN;
                }

                PointF llp = mIOwner.mapMousePoints(e.getX(pidx), e.getY(pidx));
                int x = (int) llp.x;
                int y = (int) llp.y;

                ServerRunner.SendTouch(pid, type, x, y, e.getEventTime());
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel is sent for every pointer still tracked, so the server can drop all
                // ongoing touches.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    pt = mIOwner.mapMousePoints(e.getX(i), e.getY(i));
                    x = (int) pt.x;
                    y = (int) pt.y;
                    ServerRunner.SendTouch(e.getPointerId(i), ServerRunner.TouchAction.ACTION_CANCEL, x, y, e.getEventTime());
                }
                break;
        }
        // Every touch event is reported as consumed, including actions not handled by the switch.
        return true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Application.D4(logname, String.format("SurfaceChanged. w,h = (%d, %d) format = %d", w, h, format));
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Marks painting as possible once the drawing surface exists.
        paintTaskActive = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared as soon as the surface is gone, before any later drawing could target it.
        paintTaskActive = false;
    }
}
