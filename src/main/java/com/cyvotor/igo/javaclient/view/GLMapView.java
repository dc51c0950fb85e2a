package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Map view that draws through its own EGL context. Painting is bracketed by OpenGL_PrepareBuffers
 * and OpenGL_SwapBuffers, which hold a one-permit surface lock so a paint and surface teardown
 * never overlap.
 */
public class GLMapView extends GLSurfaceView implements IMapView
{

	private static final String logname = "GLMapView";
	/**
	 * When false, lockSurface and unlockSurface only track mLockOwner and give no exclusion between
	 * threads.
	 */
	private static final boolean bLockSurface = true;
	private static final boolean bLockCanvas = false;
	private static final boolean bDrawTest = false;
	private static final boolean bSuperSurfaceChanged = false;
	private CommonMapView mCommon;
	private Semaphore mSemaphore;
	/**
	 * The thread that holds the surface lock, or null.
	 */
	private Thread mLockOwner;
	/**
	 * Built with new String rather than a literal, so each view synchronizes on its own monitor
	 * instead of one shared interned string.
	 */
	private final String mShortLock;
	private Renderer mRenderer;
	private Canvas mLockedCanvas;
	/**
	 * The top value from the last OpenGL_SwapBuffers call; mapMousePoints uses it to offset touch
	 * coordinates.
	 */
	private int height565;
	
	// the list of all the attribs to query..
	private static final int[] attribsToQuery = {
		EGL10.EGL_LEVEL,
		EGL10.EGL_SURFACE_TYPE,
		EGL10.EGL_RED_SIZE,
		EGL10.EGL_GREEN_SIZE,
		EGL10.EGL_BLUE_SIZE,
		EGL10.EGL_ALPHA_SIZE,
		EGL10.EGL_BUFFER_SIZE,
		EGL10.EGL_CONFIG_CAVEAT,
		EGL10.EGL_CONFIG_ID,
		EGL10.EGL_DEPTH_SIZE,
		EGL10.EGL_NATIVE_RENDERABLE,
		EGL10.EGL_NATIVE_VISUAL_TYPE,
		EGL10.EGL_SAMPLE_BUFFERS,
		EGL10.EGL_SAMPLES,
		EGL10.EGL_STENCIL_SIZE,
		EGL10.EGL_RENDERABLE_TYPE,
		EGL10.EGL_TRANSPARENT_TYPE,
		EGL10.EGL_TRANSPARENT_RED_VALUE,
		EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		EGL10.EGL_TRANSPARENT_BLUE_VALUE,
		EGL10.EGL_NONE
	};
	// and a list of the names of those attribs
	private static final String[] attribsToQueryNames = {
		"EGL_LEVEL",
		"EGL_SURFACE_TYPE",
		"EGL_RED_SIZE",
		"EGL_GREEN_SIZE",
		"EGL_BLUE_SIZE",
		"EGL_ALPHA_SIZE",
		"EGL_BUFFER_SIZE",
		"EGL_CONFIG_CAVEAT",
		"EGL_CONFIG_ID",
		"EGL_DEPTH_SIZE",
		"EGL_NATIVE_RENDERABLE",
		"EGL_NATIVE_VISUAL_TYPE",
		"EGL_SAMPLE_BUFFERS",
		"EGL_SAMPLES",
		"EGL_STENCIL_SIZE",
		"EGL_RENDERABLE_TYPE",
		"EGL_TRANSPARENT_TYPE",
		"EGL_TRANSPARENT_RED_VALUE",
		"EGL_TRANSPARENT_GREEN_VALUE",
		"EGL_TRANSPARENT_BLUE_VALUE",
		"EGL_NONE"
	};
	
	/**
	 * 
	 * this is the renderer code...
	 * 
	 *
	 */
	class Renderer implements GLSurfaceView.Renderer
	{
		private static final String logname = "GLMapView.Renderer";
		private EGL10 mEGL10;
		private EGLDisplay meglDisplay;
		private EGLSurface meglSurface;
		private EGLConfig meglConfig;
		private EGLContext meglContext;
		private GL10 mGL10;
		private boolean mGLInited = false;
		private boolean mGLIsCurrent = false;
		private boolean mTestInited = false;
		private int mRotation = 0;
		private ShortBuffer mVertexArray;
		private ByteBuffer mColorArray;
		/**
		 * 
		 * these methods are for converting values into opengl space
		 * 
		 */
		private int FixedFromInt(int inInt)
		{
			return inInt << 16;
		}
		/**
		 * 
		 * these methods are for initting GL
		 * 
		 */
		private void initGL()
		{
			// mGLInited is set before any EGL call, so a second call does nothing even if the
			// first one failed partway.
			if(mGLInited == true)
			{
			}
			else
			{
				mGLInited = true;
				int[] num_config=new int[1];
				int[] version=new int[2];
				mEGL10=(EGL10)EGLContext.getEGL();
				
				meglDisplay=mEGL10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				
				mEGL10.eglInitialize(meglDisplay,version);
				Application.D4("GLMapView.Renderer","initGL: ver = " + version[0] + "." + version[1]);

				// Only a 16-bit depth buffer is requested, and only the first matching config is
				// kept.
				int[] config_attribs =
				{
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE
				};
				EGLConfig[] configs=new EGLConfig[1];
				mEGL10.eglChooseConfig(meglDisplay,config_attribs,configs,configs.length,num_config) ;
				
				Application.D4("GLMapView.Renderer" ,"initGL: num_config = " + num_config[0]);
				
				meglConfig=configs[0];
				
				// a surface
				meglSurface=mEGL10.eglCreateWindowSurface(meglDisplay,meglConfig,getHolder(),null);
		
				// a context
				meglContext=mEGL10.eglCreateContext(meglDisplay,meglConfig, EGL10.EGL_NO_CONTEXT,null);
		
				mEGL10=(EGL10)EGLContext.getEGL();
		
				mGL10=(GL10)meglContext.getGL();
		
				mEGL10.eglMakeCurrent(meglDisplay, meglSurface, meglSurface, meglContext);
		
				String VENDOR = mGL10.glGetString(GL10.GL_VENDOR);
				String RENDERER = mGL10.glGetString(GL10.GL_RENDERER);
				String VERSION = mGL10.glGetString(GL10.GL_VERSION);
				String EXTENSIONS = mGL10.glGetString(GL10.GL_EXTENSIONS);
				Application.D4("GLMapView.Renderer","initGL: VENDOR = " + VENDOR);
				Application.D4("GLMapView.Renderer","initGL: RENDERER = " + RENDERER);
				Application.D4("GLMapView.Renderer","initGL: VERSION = " + VERSION);
				Application.D4("GLMapView.Renderer","initGL: EXTENSIONS = " + EXTENSIONS);
				
				IntBuffer intBuffer = IntBuffer.allocate(1);
				int resultInt;
				mGL10.glGetIntegerv(GL10.GL_RED_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: RED_BITS = " + resultInt);
				mGL10.glGetIntegerv(GL10.GL_GREEN_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: GREEN_BITS = " + resultInt);
				mGL10.glGetIntegerv(GL10.GL_BLUE_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: BLUE_BITS = " + resultInt);
				mGL10.glGetIntegerv(GL10.GL_ALPHA_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: ALPHA_BITS = " + resultInt);
				mGL10.glGetIntegerv(GL10.GL_DEPTH_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: DEPTH_BITS = " + resultInt);
				mGL10.glGetIntegerv(GL10.GL_STENCIL_BITS, intBuffer);
				resultInt = intBuffer.get(0);
				Application.D4("GLMapView.Renderer","initGL: STENCIL_BITS = " + resultInt);
			
				// log every attrib of the chosen egl config
				// iterating backwards through the list
		
				for(int i=GLMapView.attribsToQuery.length;i!=0;i--)
				{
					int iAttrib = GLMapView.attribsToQuery[i-1];
					int[] valueArray = new int[1];
					mEGL10.eglGetConfigAttrib(meglDisplay, meglConfig, iAttrib, valueArray);
					Application.D4("GLMapView.Renderer","initGL: " + GLMapView.attribsToQueryNames[i-1] + " = " + valueArray[0]);
				}
				// The viewport is sized to the view at init time and is not updated by the
				// GLSurfaceView size callbacks.
				mGL10.glViewport(0, 0, GLMapView.this.getWidth(), GLMapView.this.getHeight());
				
				// Left false even though the context was just bound, so the next makeCurrentGL
				// binds it again and resets the viewport.
				mGLIsCurrent = false;
			}
		}
		private void makeCurrentGL()
		{
			if(mGLInited==false)
			{
				Application.D2("GLMapView.Renderer","makecurrent called without an initGL");
			}
			else
			{
				// Once set, the context is not rebound and the viewport keeps its size until
				// initGL clears the flag.
				if (mGLIsCurrent)
				{
				}
				else
				{
					mGLIsCurrent = true;
			
					mEGL10=(EGL10)EGLContext.getEGL();
					mEGL10.eglMakeCurrent(meglDisplay,meglSurface,meglSurface,meglContext);
			
					mGL10=(GL10)meglContext.getGL();
					
					mGL10.glViewport(0, 0, GLMapView.this.getWidth(), GLMapView.this.getHeight());
				}
			}
		}
		
		public void deinitGL()
		{
			deinitTest();
			if(mGLInited)
			{
				mGLInited = false;
				// The context is unbound before it is destroyed. Clearing mEGL10 makes beginPaint
				// return false and endPaint skip the swap until createContext runs again.
				mEGL10.eglMakeCurrent(meglDisplay,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
				mEGL10.eglDestroyContext(meglDisplay,meglContext);
				mEGL10.eglDestroySurface(meglDisplay,meglSurface);
				mEGL10.eglTerminate(meglDisplay);
				mEGL10 = null;
				mGL10 = null;
				meglDisplay = null;
				meglConfig = null;
				meglSurface = null;
				meglContext = null;
			}
		}
	
		/**
		 * Returns false without touching GL while the paint task is inactive. Otherwise it holds
		 * the surface lock during init so surfaceDestroyed cannot tear down in between.
		 */
		public boolean createContext(SurfaceHolder holder) throws InterruptedException
		{
			Application.D4(logname,"createContext BEGIN");
			boolean did = false;
			if(! mCommon.paintTaskActive)
			{
				Application.D5(logname,"createContext failed - paintTaskActive" +
						"is false");
			}
			else
			{
				GLMapView.this.lockSurface(holder);
				Application.D5(logname, "createContext locked");
				if(mEGL10 == null)
				{
					// deinitGL clears the EGL handle, so fetch it again
					mEGL10 = (EGL10)EGLContext.getEGL();
				}
				initGL();
				initTest(mGL10);
				GLMapView.this.unlockSurface(holder);
				Application.D5(logname, "createContext unlocked");
				Application.D4(logname,"createContext END");
				did = true;
			}
			return did;
		}

		/**
		 * 
		 * these methods are for doing test draws on the GL surface
		 * 
		 */
		private void initTest(GL10 gl)
		{
			if(mTestInited)
			{
			}
			else
			{
				mTestInited = true;
			}
		} // end of initTest
		
		private void deinitTest()
		{
			if(mTestInited == true)
			{
			}
		}
		
		private void drawTest(GL10 gl)
		{
		}
		
		public void stepTest()
		{
		}
		/**
		 * 
		 * these methods are for fitting into the context of android
		 * 
		 */
		public void onDrawFrame(GL10 gl)
		{
			Application.D4(logname,"onDrawFrame");
		}
		public void onSurfaceChanged(GL10 gl,int width,int height)
		{
			Application.D4(logname,"onSurfaceChanged");
		}
		public void onSurfaceCreated(GL10 gl,EGLConfig config) 
		{
			Application.D4(logname,"onSurfaceCreated");
		}
		
		/**
		 * On true, the surface lock stays held and the context is current until endPaint. On
		 * false, nothing was locked.
		 */
		public boolean beginPaint(SurfaceHolder holder) throws InterruptedException
		{
			boolean did = false;
			if(GLMapView.this.mCommon.paintTaskActive == false)
			{
			}
			else if(mEGL10 == null)
			{
			}
			else
			{
				GLMapView.this.lockSurface(holder);
				makeCurrentGL();
				did = true;
			}
			return did;
		}
		public void testPaint()
		{
			drawTest(mGL10);
		}
		public void endPaint(SurfaceHolder holder)
		{
			if(mEGL10!=null)
			{
				mEGL10.eglSwapBuffers(meglDisplay,meglSurface);
			}
			// Runs even when GL is gone. unlockSurface does nothing if this thread holds no lock.
			GLMapView.this.unlockSurface(holder);
		}
	} // end of renderer
	
	/**
	 * A second call without an unlock only logs, so nested calls on one thread do not block on the
	 * semaphore. Another thread waits until the holder unlocks.
	 */
	private void lockSurface(SurfaceHolder holder) throws InterruptedException
	{
		synchronized(mShortLock)
		{
			if(mLockOwner == Thread.currentThread())
			{
				Application.D5(logname, "lockSurface: locked already");
				return;
			}
		} // end of synchronized
		// The permit is taken outside the monitor, so a waiting thread never keeps the holder
		// from unlocking.
		if(bLockSurface)
		{
			mSemaphore.acquire();
		}
		synchronized(mShortLock)
		{
			mLockOwner = Thread.currentThread();
		}
	} // end of lockSurface

	private void unlockSurface(SurfaceHolder holder)
	{
		boolean did = false;
		synchronized(mShortLock)
		{
			// Only the holder unlocks; another thread's call leaves the lock held.
			if(mLockOwner != Thread.currentThread())
			{
				Application.D5(logname, "lockSurface: unlocked already");
			}
			else
			{
				did = true;
				mLockOwner = null;
			}
		} // end of synchronized
		// The permit is released outside the monitor, after mLockOwner has been cleared under it.
		if(did)
		{
			if(bLockSurface)
			{
				mSemaphore.release();
			}
		}
	} // end of unlockSurface

	
	/**
	 * 
	 * constructors - they set up the common view and the renderer
	 * 
	 */
	public GLMapView(Context context)
	{
		super(context);
		mLockOwner = null;
		mSemaphore = new Semaphore(1);
		mShortLock = new String("GLMapView.shortLock");
		init();
	}
	public GLMapView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		mLockOwner = null;
		mSemaphore = new Semaphore(1);
		mShortLock = new String("GLMapView.shortLock");
		init();
	}
	synchronized private void init()
	{
		mCommon = new CommonMapView(this);
		mCommon.init();
		
        mRenderer = new Renderer();
        // setRenderer must come before setRenderMode, because GLSurfaceView has no render thread
        // before it. In when-dirty mode onDrawFrame only runs on request, and real drawing goes
        // through createContext and beginPaint instead.
        setRenderer(mRenderer); 
        setRenderMode(GLMapView.RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	synchronized protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}
	/**
	 * 
	 * these are where the input processes filter to the common class
	 * 
	 */
	public boolean onKeyDown(int iKey,KeyEvent event)
	{
		return mCommon.onKeyDown(iKey,event); 
	}
	public boolean onKeyUp(int iKey,KeyEvent event)
	{
		return mCommon.onKeyUp(iKey,event); 
	}
	@Override 
	/**  
	* Process touch screen motion event. 
	*  
	* @param pEvent The motion event. 
	* @return True if the event was handled, false otherwise. 
	*/ 
	public boolean onTouchEvent(MotionEvent pEvent) 
	{
		return mCommon.onTouchEvent(pEvent);
	}

	
	/**
	 * 
	 * simple access functions to keep the hierachy vaguely sane
	 * 
	 */
	@Override
	public int get_Height()
	{
		return super.getHeight();
	}
	@Override
	public int get_Width()
	{
		return super.getWidth();
	}
	
	@Override
	public View asView()
	{
		return this;
	}
	
	/**
	 * 
	 * GL buffer handling
	 * 
	 */
	@Override
	public void OpenGL_SwapBuffers(int left,int top)
	{
		height565 = top;
		if(mRenderer!=null)
		{
			mRenderer.endPaint(getHolder());
		}
	}
	@Override
	public PointF mapMousePoints(float x,float y)
	{
		// The offset is the view height minus the swap top. For example, a height of 480 and a top
		// of 400 give 80, so y 100 maps to 20.
		float pixelTop = getHeight()-height565;
		return new PointF(x,y-pixelTop);
	}
	@Override
	public boolean OpenGL_PrepareBuffers()
	{
		boolean did = false;
		if(mRenderer != null)
		{
			try
			{
				did = mRenderer.beginPaint(getHolder());
			}
			catch(InterruptedException e)
			{
			}
		}
		return did;
	}
	/**
	 * 
	 * these methods are for safe access to the superclass void methods
	 * 
	 */
	public boolean superonKeyDown(int keyCode,KeyEvent event)
	{
		return super.onKeyDown(keyCode,event);
	}
	public boolean superonKeyUp(int keyCode,KeyEvent event)
	{
		return super.onKeyUp(keyCode,event);
	}
	/**
	 * 
	 * surface and paint callbacks - straight down to the common class!
	 *  
	 */

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		boolean did = false;
		try
		{
			// Holding the lock keeps any paint from running while GL is torn down. deinitGL
			// destroys the EGL surface before GLSurfaceView handles the destroy.
			lockSurface(holder);
			mRenderer.deinitGL();
			mCommon.surfaceDestroyed(holder);
			super.surfaceDestroyed(holder);
			did = true;
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			// The lock is released only if this call took it. If the call is interrupted, GL is
			// not torn down here.
			if(did == true)
			{
				unlockSurface(holder);
			}
		}
	}

	
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			lockSurface(holder);
			super.surfaceCreated(holder);
			// The lock is released before the common class is told, so that code does not run with
			// the surface lock held.
			unlockSurface(holder);
			mCommon.surfaceCreated(holder);
		}
		catch (InterruptedException e)
		{
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{
		mCommon.surfaceChanged(holder,format,width,height);
	} // end of surfaceChanged

	@Override
	public void onPaintCallback(int left,int top,int right,int bottom,int metresPerPixel,int time)
	{
		// This view paints through the OpenGL_* calls, not through this callback.
		Application.D2(logname,"onPaintCallback: should not be called");		
	}

	@Override
	public boolean OpenGL_CreateBuffers() 
	{
		boolean did = false;
		if(mRenderer != null)
		{
			try
			{
				// An interrupted wait for the surface lock reports false, and no GL state has been
				// created.
				did = mRenderer.createContext(getHolder());
			}
			catch(InterruptedException e)
			{
				did = false;
			}
		}
		return did;
	}

	@Override
	public void onPause()
	{
		Application.D4(logname, "onPause");
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Application.D4(logname, "onResume");
		super.onResume();
	}
}
