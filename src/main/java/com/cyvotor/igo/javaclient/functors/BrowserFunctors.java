/*
 * Exposes openUrl to the engine under a functor name; an engine call reaches the activity as an
 * ACTION_VIEW intent.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Lets the engine open a page in the device's own browser (InAppBrowser shows pages inside the
 * app instead).
 */
public class BrowserFunctors implements IFunctorCollection
{
	private static final String logname="BrowserFunctors";
	private final Activity mActivity;

	public BrowserFunctors(Activity activity)
	{
		mActivity=activity;
	}

	/**
	 * Throws for an empty url; without a browser on the device startActivity throws
	 * ActivityNotFoundException.
	 */
	public void openUrl(String url)
	{
		if (url==null || url.length()==0)
			throw new IllegalArgumentException("Url can't be empty !");

		Application.D4(logname,"openUrl: "+url);
		// Uri.parse accepts almost any text, so any non-empty url is handed to the system to
		// resolve.
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		mActivity.startActivity(intent);
	}

	@Override
	public void registerFunctors()
	{
		// The method is bound by its name as a string, so renaming openUrl breaks the binding
		// without a compile error.
		AndroidGo.getInstance().registerFunctor("android.browser.open_url",this,"openUrl");
	}
}
