/*
 * Shows an in-app web page whose URL comes from the InAppBrowser singleton, and reports events
 * back through it. onCreate registers the activity there, builds optional buttons from the
 * serialized list in the launching intent, clears cookies, enables JavaScript and loads the page.
 * Each page start and each button press forwards a string to InAppBrowser's callback. If the
 * activity is destroyed without finishBrowser having run first, InAppBrowser is told the user
 * cancelled.
 */
package com.cyvotor.igo.javaclient.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowserActivity extends Activity 
{
	private static final String logname="BrowserActivity";
	
	/**
	 * Serializable so a list of these can travel as an intent extra; the constants pick the
	 * button's horizontal placement in the top bar.
	 */
	public static class ButtonData implements Serializable
	{
		public	static final int TopLeft	= 1;
		public	static final int TopCenter	= 2;
		public	static final int TopRight	= 3;
		
		public	final int 		positionID;
		public final String	buttonText;
		public final String callbackID;

		public ButtonData(int position, String text, String callbackID)
		{
			positionID=position;
			buttonText=text;
			this.callbackID=callbackID;
		}
	};
	
	private String urlToLoad	= null;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cleared at creation so that onDestroy reports a cancel unless finishBrowser runs.
		mFinishedManually=false;

		urlToLoad = InAppBrowser.INSTANCE.getUrl();
		if (urlToLoad == null)
		{
			// Fails when no URL was set through InAppBrowser.show, before the activity registers
			// itself or builds any view.
			throw new IllegalStateException("No URL specified");
		}

		// Register with browser
		InAppBrowser.INSTANCE.setBrowser(this);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set view
		Application.D4(logname, "Url to load: " + urlToLoad);
		// The title-bar request above has to come before setContentView, which Android requires
		// for window features.
		View v			= getLayoutInflater().inflate(R.layout.inapp_browser, null);
		// The sync manager instance is created before cookies are touched further down.
		CookieSyncManager.createInstance(this);

		// Look up controls
		webView			= (WebView)			v.findViewById(R.id.webView);
		setContentView(v);
		
		// Add buttons to the button bar.
		@SuppressWarnings("unchecked")
		ArrayList<ButtonData> buttonData=(ArrayList<ButtonData>) getIntent().getSerializableExtra("buttonData");
		// The list is null when the launching intent carried no extra; both null and empty lists
		// leave the button bar empty.
		if (buttonData!=null && buttonData.size()>0)
		{
			RelativeLayout layout=(RelativeLayout)v.findViewById(R.id.buttonBar);
			for (int buttonIndex=0;buttonIndex<buttonData.size();++buttonIndex)
			{
				ButtonData data=buttonData.get(buttonIndex);
				final Button button=new Button(this,null,android.R.attr.buttonStyleSmall);
				button.setText(data.buttonText);
				button.setMinimumWidth(100);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin=1;
				params.rightMargin=1;
				params.topMargin = 3;
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// TopRight pins the button to the right edge and TopCenter adds only the top rule;
				// any other value, including unknown ones, is pinned left.
				switch  (data.positionID)
				{
					case ButtonData.TopRight:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					
					case ButtonData.TopCenter:
						break;
						
					default:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				
				button.setLayoutParams(params);
				// The callback id rides on the view tag, so the click handler reads it back from
				// the clicked view.
				button.setTag(data.callbackID);
				button.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v) 
					{
						String callbackId = (String) v.getTag();
						InAppBrowser.INSTANCE.onButtonPressed(callbackId);
					}
				});
				layout.addView(button);
			}
		}

		//Set cookie options
        CookieManager.getInstance().removeAllCookie();

        // Set web view settings
        WebSettings settings		= webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        Application.D4(logname,"User agent: "+webView.getSettings().getUserAgentString());

        // Wire the web view client
		webView.setWebViewClient(webViewClient);
		
		// Load initial URL
		webView.loadUrl(urlToLoad);
	}
	
	/**
	 * Only onPageStarted does more than log: it reports each URL that starts loading to the
	 * open-page callback.
	 */
	WebViewClient webViewClient=new WebViewClient()
	{
		@Override
		public void onLoadResource(WebView view, String url) 
		{
			super.onLoadResource(view, url);
		}		
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			Application.D4(logname, "onPageFinished "+url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			Application.D4(logname, "onPageStarted "+url);
			
			InAppBrowser.INSTANCE.callOpenPageCallback(url);
		}

		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			Application.D4(logname, "onReceivedError "+description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) 
		{
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			Application.D4(logname,String.format("onReceivedHttpAuthRequest handler = '%s', ream = '%s'", handler, realm));
		}
	};
	
	WebChromeClient webChromeClient=new WebChromeClient()
	{
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,boolean userGesture, Message resultMsg)
		{
			Application.D4(logname,String.format("onCreateWindow"));
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}
		
		
		@Override
		public boolean onJsAlert (WebView view, String url, String message, JsResult result)
		{
			Application.D4(logname,String.format("onJsAlert"));
			return super.onJsAlert(view, url, message, result);
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			Application.D4(logname,String.format("onJsPrompt"));
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
								
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			super.onProgressChanged(view, newProgress);
			Application.D4(logname,String.format("progress = %d",newProgress));
		}
	};

	private boolean mFinishedManually=false;
	/**
	 * Marks the close as requested before finishing, so onDestroy does not report a cancel; finish
	 * is skipped when the activity is already finishing.
	 */
	void finishBrowser()
	{
		mFinishedManually=true;
		Application.D4(logname,"Finishing browser");
		if (!isFinishing()) 
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Any destruction not preceded by finishBrowser, for example one caused by the back key on
		// the first page, counts as a cancel.
		if (!mFinishedManually)
			InAppBrowser.INSTANCE.onBrowserCancelled();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		// Back first walks the web history; only on the first page does the key reach default
		// handling, which can close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
  	        webView.goBack();
			handled = true;
		}
		else
		{
  			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
}
