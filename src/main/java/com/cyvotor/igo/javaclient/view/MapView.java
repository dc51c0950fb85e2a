/*
 * Draws the map on a SurfaceView by copying the int pixel array NNG.bufferB_ARGB8888 onto the
 * surface Canvas, and passes key, touch, detach and surface events to a CommonMapView.
 * onPaintCallback stores the buffer size and raises paintDataAvailable. A paint thread started in
 * surfaceCreated polls that flag and calls fullRedraw, which locks the canvas and runs doDraw;
 * surfaceDestroyed waits for that thread to end. doDraw adjusts the canvas matrix per Config and,
 * when the view's shape no longer matches the buffer's, turns the buffer by 90 degrees or blanks
 * it for a while. mapMousePoints reuses matrices saved by doDraw to map points.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;

/**
 * View class - here the graphics are rendered.
 */
public class MapView extends SurfaceView
implements SurfaceHolder.Callback, IMapView
{
  private static final String logname = "MapView";

  /**
   * Receives input, detach and surface callbacks; its paintTaskActive flag keeps the paint thread
   * looping and lets fullRedraw draw.
   */
  private CommonMapView mCommon;

  public MapView (Context context) { super(context); init(); }
  public MapView (Context context, AttributeSet attrs) { super(context, attrs); init(); }
  public MapView (Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

  private synchronized void init()
  {
    mCommon = new CommonMapView(this);

    SurfaceHolder holder = getHolder();
    holder.addCallback(this);

    mCommon.init();
  }

  public View asView() {
    return this;
  }

  /**
   * These are IMapView calls for an OpenGL drawing path; this Canvas-based view only logs them,
   * and the two boolean ones return false.
   */
  public boolean OpenGL_CreateBuffers() {
    Application.D2(logname,"OpenGL_CreateBuffers: should not be called");
    return false;
  }
  public boolean OpenGL_PrepareBuffers() {
    Application.D2(logname,"OpenGL_PrepareBuffers: should not be called");
    return false;
  }
  public void OpenGL_SwapBuffers(int width_565, int height_565) {
    Application.D2(logname,"OpenGL_SwapBuffers: should not be called");
  }

  @Override
  protected synchronized void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    mCommon.onDetachedFromWindow();
  }
  public boolean onKeyDown(int keyCode, KeyEvent msg)
  {
    return mCommon.onKeyDown(keyCode, msg);
  }
  /**
   * Lets mCommon reach the default SurfaceView key handling that the overriding onKeyDown hides;
   * superonKeyUp does the same for key-up.
   */
  public boolean superonKeyDown(int keyCode, KeyEvent event)
  {
    return super.onKeyDown(keyCode, event);
  }
  public boolean onKeyUp(int keyCode, KeyEvent msg)
  {
    return mCommon.onKeyUp(keyCode, msg);
  }
  public boolean superonKeyUp(int keyCode, KeyEvent event)
  {
    return super.onKeyUp(keyCode, event);
  }
  public boolean onTouchEvent (MotionEvent event)
  {
    return mCommon.onTouchEvent(event);
  }

  private Thread mIgoPaintThread;

  /**
   * Display rotation from the last frame whose view shape matched the buffer's; -1 before any such
   * frame.
   */
  private int lastOrientation = -1;

  private volatile boolean onDrawDetectedRotation = false;

  /**
   * matrix888 is the canvas matrix found at the start of the latest doDraw; with mouse_matrix_hack
   * 3, mMouseMatrix holds the inverse of the adjusted one. Both feed mapMousePoints.
   */
  volatile Matrix matrix888 = new Matrix();
  volatile Matrix mMouseMatrix = new Matrix();

  public synchronized void onResume()
  {
    Application.D5(logname,"onResume");
    this.setVisibility(View.VISIBLE);
  }
  /**
   * GONE makes isShown() false, so fullRedraw draws nothing while paused.
   */
  public synchronized void onPause()
  {
    Application.D5(logname,"onPause");
    this.setVisibility(View.GONE);
  }

  /**
   * With upside_down_bug, frames that need turning are blanked instead, for
   * orientationchange_timeout ms counted from renderBlack_started_at.
   */
  private boolean renderBlack = false;
  private long renderBlack_started_at;
  private boolean renderBlack_had_timed_out = false;

  public long log_fps_counter = 0;
  public long log_fps_counter_logged = 0;
  public long log_fps_tick_start = 0;
  public long log_fps_tick = 0;
  public long log_fps_tick_logged = SystemClock.elapsedRealtime();

  protected void doDraw(final Canvas canvas)
  {
    boolean drawBlack = false;

    if (Config.log_fps>0)
    {
      final long log_fps_now = SystemClock.elapsedRealtime();
      log_fps_counter++;
      // Config.log_fps is the logging interval in ms; e.g. 120 frames in 2000 ms logs
      // 1000*120/2000 = 60.
      if (log_fps_now-log_fps_tick_logged >= Config.log_fps)
      {
        Application.D3(logname,
            String.format("log_fps: Java   FPS =%5g",
                ((double) 1000) * (log_fps_counter-log_fps_counter_logged) /  (log_fps_now-log_fps_tick_logged) ));
        log_fps_counter_logged = log_fps_counter;
        log_fps_tick_logged = log_fps_now;
      }
    }

    matrix888 = canvas.getMatrix();

    try
    {
      float p1[] = { 0.0f, 0.0f };
      matrix888.mapPoints(p1);

      // Origin under the canvas matrix, rounded: (10.4, 20.6) gives (10, 21). Mode 0 discards it;
      // the other modes draw the bitmap at this offset.
      int translation_unit_x = (int)(p1[0]+0.5);
      int translation_unit_y = (int)(p1[1]+0.5);

      // canvas_matrix_hack undoes the canvas's transform: 1 and 2 reset it to identity, 3 applies
      // its inverse, 4 that inverse with its translation (indices 2 and 5) negated, 5 with
      // translation zeroed; other values act as 0 and keep the matrix.
      switch (Config.canvas_matrix_hack)
      {
        default: case 0:
          translation_unit_x = 0;
          translation_unit_y = 0;
          break;
        case 1 : canvas.setMatrix(null); break;
        case 2 : canvas.setMatrix(new Matrix()); break;
        case 3 : case 4 : case 5 : {
          final Matrix invertedMatrix = new Matrix();
          if (matrix888.invert(invertedMatrix))
          {
            float m[] = new float[9];
            invertedMatrix.getValues(m);
            switch(Config.canvas_matrix_hack)
            {
              default: case 3 :
                break;
              case 4 :
                m[2] = -m[2];
                m[5] = -m[5];
                break;
              case 5 : // reset pan but preserve zoom
                m[2] = 0;
                m[5] = 0;
                break;
            }
            invertedMatrix.setValues(m);
            canvas.setMatrix(invertedMatrix);
          }
          else
          {
            Application.D2(logname,"onDraw: invert failed");
          }
        }
      }

      int canvasWidth = getWidth();
      int canvasHeight = getHeight();

      // The view's shape is compared with the last reported buffer's; when they differ, the buffer
      // is still laid out for the old orientation and is turned by 90 degrees.
      final boolean is_now_portrait = canvasWidth <= canvasHeight;
      final boolean was_portrait = width565 <= height565;

      int angle = 0;
      int translate_x = 0;
      int translate_y = 0;
      int concat_x = 0;
      int concat_y = 0;

      final int rotation = ((WindowManager)Application.getIgoActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

      if (is_now_portrait && (! was_portrait))
      {
        // On a four-way device, a display rotation from 270 to 0 or from 90 to 180 turns the
        // buffer the other way.
        if (Config.fourway_orientable_device && ((lastOrientation==Surface.ROTATION_270 && rotation == Surface.ROTATION_0)
            || (lastOrientation==Surface.ROTATION_90 && rotation==Surface.ROTATION_180)))
        {
          Application.D5(logname,"landscape -> portrait transition: reversed");
          angle = -90;
          concat_y = -height565;
          translate_x = canvasWidth;
          translate_y = canvasHeight;
        }
        else
        {
          Application.D5(logname,"landscape -> portrait transition");
          // Example: an 800x480 buffer in a 480x800 view; the canvas steps below send (x, y) to
          // (480-y, x), so corners (0,0) and (800,480) land at (480,0) and (0,800).
          angle = 90;
          concat_x = -width565;
          concat_y = -height565;
          translate_x = 0;
          translate_y = canvasHeight;
        }
        Application.D5(logname,"angle="+angle+" w="+canvasWidth+" h="+canvasHeight);
      }
      else if ((!is_now_portrait) && was_portrait)
      {
        if (Config.fourway_orientable_device && ((lastOrientation==Surface.ROTATION_0 && rotation == Surface.ROTATION_270)
            || (lastOrientation==Surface.ROTATION_180 && rotation==Surface.ROTATION_90)))
        {
          Application.D5(logname,"portrait -> landscape transition: reversed");
          angle = 90;
          concat_x = -width565;
          concat_y = -height565;
          translate_x = 0;
          translate_y = canvasHeight;
        }
        else
        {
          Application.D5(logname,"portrait -> landscape transition");
          // A 480x800 buffer in an 800x480 view sends (x, y) to (y, 480-x), so corners (0,0) and
          // (480,800) land at (0,480) and (800,0).
          angle = -90;
          concat_y = -height565;
          translate_x = canvasWidth;
          translate_y = canvasHeight;
        }
        Application.D5(logname,"angle="+angle+" w="+canvasWidth+" h="+canvasHeight);
      }
      else
      {
        lastOrientation = rotation;
      }

      if (angle != 0)
      {
        onDrawDetectedRotation = true;
        // After the timeout drawBlack stays false, so the buffer is drawn unrotated until the
        // shapes match again.
        if (Config.upside_down_bug)
        {
          final long renderBlackProbeTime = SystemClock.elapsedRealtime();
          if (! renderBlack)
          {
            Application.D5(logname,"onDraw: renderBlack BEGIN");
            renderBlack = true;
            renderBlack_started_at = renderBlackProbeTime;
            renderBlack_had_timed_out = false;
            drawBlack = true;
          }
          else if (renderBlackProbeTime > renderBlack_started_at + Config.orientationchange_timeout)
          {
            Application.D5(logname,"onDraw: renderBlack TIMEOUT");
            if (! renderBlack_had_timed_out)
            {
              renderBlack_had_timed_out = true;
            }
          }
          else
          {
            Application.D5(logname,"onDraw: renderBlack BLACK");
            drawBlack = true;
          }
        }
        else
        {
          // Each call pre-concatenates, so a point is first moved by concat, then rotated about
          // the origin, then moved by translate.
          canvas.translate(translate_x, translate_y);
          canvas.rotate(angle, 0, 0);
          canvas.translate(concat_x, concat_y);
        }
      }
      else if (renderBlack)
      {
        Application.D5(logname,"onDraw: renderBlack END");
        renderBlack = false;
        renderBlack_had_timed_out = false;
        canvas.drawColor(0); // clear the artificially created black screen
      }

      switch(Config.mouse_matrix_hack)
      {
        default: case 0 : case 1 : case 2 : { /* nop */ } break;
        case 3 :
        {
          // Taken after the matrix hack and any rotation, so it inverts this frame's whole
          // transform.
          canvas.getMatrix().invert(mMouseMatrix);
        }
        break;
      }

      // Read once so the null check and the draw see the same array; it is read with stride
      // width565 and needs at least width565*height565 pixels.
      final int bitmapTemp[] = NNG.bufferB_ARGB8888;
      if (drawBlack || bitmapTemp==null)
        canvas.drawColor(0);
      else
        {
          canvas.drawBitmap(bitmapTemp, 0, width565, translation_unit_x, translation_unit_y, width565, height565, false, null);
        }
    }
    catch (Exception e)
    {
      Application.D1(logname,"onDraw: unexpected exception: ",e);
      Application.D5(logname,"onDraw: was:  matrix888 = "+matrix888);
    }
  }

  /**
   * Size of the last reported buffer; starting at 1 makes frames before the first callback count
   * as portrait (1 <= 1).
   */
  private volatile int width565 = 1;
  private volatile int height565 = 1;

  /**
   * Cleared just before each redraw, so a callback arriving during a redraw causes one more redraw
   * rather than being lost.
   */
  private volatile boolean paintDataAvailable = false;

  private final Runnable paintTask = new Runnable() {
    public void run()
    {
      try
      {
        for (;;)
        {
          // Polls every paint_data_unavailable_timeout ms while idle; exits once paintTaskActive
          // is false, and an interrupt also ends the thread.
          if (!paintDataAvailable && mCommon.paintTaskActive)
            Thread.sleep(Config.paint_data_unavailable_timeout);
          else if (!mCommon.paintTaskActive)
            break;
          else
          {
            synchronized(MapView.this)
            {
              paintDataAvailable = false;
            }
            fullRedraw();
          }
        }
      }
      catch (InterruptedException e) {
        Application.D2(logname,"IgoPaint thread interrupted", e);
      }
    }
  };

  public void onPaintCallback (int width, int height, int b2, int b3, int b4, int b5)
  {
    width565 = width;
    height565 = height;
    if (onDrawDetectedRotation) {
      onDrawDetectedRotation = false;
    }

    synchronized(this)
    {
      paintDataAvailable = true;
    }
  }

  private void fullRedraw()
  {
    // The unbraced if covers the whole if/else below, so nothing happens unless the task is active
    // and the view is shown.
    if (mCommon.paintTaskActive && isShown())
    if (NNG.javaPainting)
    {
      Application.D3(logname,"Skipping fullRedraw because we are already doing a fullRedraw");
    }
    else {
      // Marks a redraw in progress so other fullRedraw calls skip; the finally block clears it
      // even if drawing throws.
      NNG.javaPainting = true;

      SurfaceHolder holder = getHolder();

      Canvas c = null;
      synchronized(this) {
        try {
          c = holder.lockCanvas();

          if (c!=null) {
            synchronized(holder) {
              doDraw(c);
            }
          }
          else {
            Application.D2(logname,"Returned Canvas object null!!!!!");
            Application.getIgoActivity().refreshDrawableSurface();
          }
        } finally {
          if (c!=null)
            holder.unlockCanvasAndPost(c);

          NNG.javaPainting = false;
        }
      }
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    mCommon.surfaceChanged(holder,format,width,height);
    // Redraws at once with the new size rather than waiting for a paint callback.
    fullRedraw();
  }

  public void surfaceCreated(SurfaceHolder holder)
  {
    mCommon.surfaceCreated(holder);
    mIgoPaintThread = new Thread(paintTask);
    mIgoPaintThread.start();
  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
    mCommon.surfaceDestroyed(holder);
    {
      // Retries the join after an interrupt, so this returns only once the paint thread has ended.
      boolean retry = true;
      while(retry) {
        try {
          mIgoPaintThread.join();
          retry = false;
        } catch (InterruptedException e) {
          // keep trying
        }
      }
    }
  }

  public int get_Height()
  {
    return this.getHeight();
  }

  public int get_Width()
  {
    return this.getWidth();
  }

  /**
   * With mouse_matrix_hack 3, maps the origin and (x, y) through mMouseMatrix then matrix888 and
   * subtracts, which cancels translation: if the two just shift by (10, 20), (100, 50) maps to
   * (110, 70), giving (100, 50). Other modes return (x, y) unchanged.
   */
  public PointF mapMousePoints(float x, float y)
  {
    final float p2[] = { 0.0f, 0.0f, x, y };
    switch(Config.mouse_matrix_hack)
    {
      case 0 : case 1 : case 2: { /* nop */ } break;
      case 3 :
      {
        mMouseMatrix.mapPoints(p2);
        matrix888.mapPoints(p2);
      }
    }
    final float t_x = p2[2]-p2[0];
    final float t_y = p2[3]-p2[1];
    return new PointF(t_x, t_y);
  }
}
