/*
 * Enum singleton that lets iGO open and control the in-app browser through functors registered by
 * name. show stores the URL and callback, then starts BrowserActivity with the buttons collected
 * so far by addButton. The activity reads the URL back and registers itself. Page starts, button
 * presses and cancellations each come back as one string passed to the callback. A callback name
 * beginning with "ui." goes through callUI with the prefix removed; any other name goes through
 * callIgo.
 */
package com.cyvotor.igo.javaclient.browser;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.util.ArrayList;

public enum InAppBrowser implements IFunctorCollection
{
	INSTANCE;
	
	private static final String logname="InAppBrowser";

	private ArrayList<BrowserActivity.ButtonData> mButtonData=new ArrayList<BrowserActivity.ButtonData>();
	private String mUrl=null;
	private String mCallbackFunc=null;
	/**
	 * Starts true, but show always sets it from the callback's prefix before any browser starts.
	 */
	private Boolean mUICall=true;
	private BrowserActivity mCurrentBrowser=null;
	private static final String CANCELLED = "CANCELLED";
	
	public void addButton(int position, String buttonText,	String buttonCallback)
	{
		mButtonData.add(new BrowserActivity.ButtonData(position,buttonText,buttonCallback));
	}
	
	void callOpenPageCallback(String text)
	{
		AndroidGo ag=AndroidGo.getInstance();
		if (mUICall)
		{
			ag.callUI(mCallbackFunc, null, new CString(text));
		}
		else
		{
			ag.callIgo(mCallbackFunc, null, new CString(text));
		}
	}
	
	public void close() throws IllegalStateException
	{
		// Throws when no browser has registered, or when the last one was already closed or
		// cancelled.
		if (mCurrentBrowser==null) throw new IllegalStateException("No browser to close");

		Application.D4(logname,"Closing browser");
		mCurrentBrowser.finishBrowser();
		mCurrentBrowser=null;
	}
	
	String getUrl()
	{
		return mUrl;
	}
	
	void onBrowserCancelled()
	{
		// The fixed CANCELLED string goes through the same callback as page URLs and button ids.
		callOpenPageCallback(CANCELLED);
		mCurrentBrowser=null;
	}
	
	void onButtonPressed(String buttonCallback)
	{
		callOpenPageCallback(buttonCallback);
	}
	
	@Override
	public	void	registerFunctors()
	{
		AndroidGo ag=AndroidGo.getInstance();
		
		ag.registerFunctor("android.browser.show", this, "show");
		ag.registerFunctor("android.browser.close", this, "close");
		ag.registerFunctor("android.browser.removeButtons", this, "removeButtons");
		ag.registerFunctor("android.browser.addButton", this, "addButton");
	}
	
	public void removeButtons()
	{
		mButtonData.clear();
	}
	
	void setBrowser(BrowserActivity activity)
	{
		mCurrentBrowser=activity;
	}
	

	public void show(String url, String openPageCallback) throws IllegalStateException
	{
		if (url==null)
			throw new NullPointerException("Url parameter can't be null");
		
		if (url.length()==0)
			throw new IllegalArgumentException("Url can't be empty !");
		
		// The URL is stored before the callback is checked, so a call rejected below still
		// replaces the previous URL.
		mUrl=url;

		if (openPageCallback==null || openPageCallback.length()==0)
			throw new IllegalArgumentException("openPageCallback must be supplied !");
				
		mCallbackFunc=openPageCallback;
		mUICall=false;
		if (mCallbackFunc.startsWith("ui."))
		{
			// For example, "ui.onPage" becomes "onPage" and is routed through callUI.
			mCallbackFunc=mCallbackFunc.substring("ui.".length());
			mUICall=true;
		}
		Intent intent=new Intent(Application.getIgoActivity(),BrowserActivity.class);
		intent.putExtra("buttonData", mButtonData);
		Application.getIgoActivity().startActivity(intent);
	}
}
