/*
 * Lets the native platform launch another app's activity by component name. One handler is
 * registered under two functor names, and both lead to simpleStartIntent.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentFunctor implements IFunctorCollection {
    private static final String logname = "IntentFunctor";
    private Context mContext;

    public IntentFunctor (Context context)
    {
    	mContext = context;
    }

	@Override
	public void registerFunctors() {
		AndroidGo platform = AndroidGo.getInstance();
        platform.registerFunctor("android.simple_start_intent", this, "simpleStartIntent");
        platform.registerFunctor("android.intent.start_simple", this, "simpleStartIntent");
        Application.D3(logname, "android.simple_start_intent registered");
    }


    public void simpleStartIntent(String strComponent){
        Application.D3(logname, "simpleStartIntent started: " + strComponent);
        Intent simpleIntent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is required when the context is not an Activity. Together with the MAIN action
        // and LAUNCHER category, the intent looks like a start from the home launcher.
        simpleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        simpleIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // strComponent must be a flattened "package/class" name.
        simpleIntent.setComponent(ComponentName.unflattenFromString(strComponent));
        mContext.startActivity(simpleIntent);
    }

}
