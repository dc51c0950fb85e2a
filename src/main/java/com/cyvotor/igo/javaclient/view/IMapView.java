/*
 * Declares what a map view gives the client: size, touch-point mapping, default key handling,
 * pause and resume, and a GL buffer cycle of create, then prepare, then swap.
 */
package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

public interface IMapView
{

	// these affect the view directly
	public int get_Height();
	public int get_Width();
	public PointF mapMousePoints(float x,float y);
	public boolean superonKeyDown(int keyCode,KeyEvent event);
	public boolean superonKeyUp(int keyCode,KeyEvent event);
	public void onPause();
	public void onResume();
	
	// these use other stuff and return the view
	public View asView();
	public abstract boolean OpenGL_CreateBuffers();
	public abstract boolean OpenGL_PrepareBuffers();
	/**
	 * In GLMapView, top is kept for mapMousePoints, and the call releases the surface lock that a
	 * successful OpenGL_PrepareBuffers took.
	 */
	public abstract void OpenGL_SwapBuffers(int left,int top);
	public abstract void onPaintCallback(int left, int top, int right,
			int bottom, int metresPerPixel, int time);
	
}
