/*
 * Announces mute and unmute by broadcasting configurable intents, then passes each call on to a
 * wrapped muting device built by MutingDeviceFactory. Action names, category and component are
 * read from the intent_muting_device config section on every call. A functor registered in the
 * constructor sends a separate exit broadcast when exit is pressed.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentMutingDevice implements IMutingDevice {
	private IMutingDevice mWrappedMutingDevice;
	
	public IntentMutingDevice()
	{
		AndroidGo.getInstance().registerFunctor("android.on_exit_pressed", this
				,"onExitPressed");
		// Unless app_mute is true, the wrapped device name stays "empty".
		String mutingDeviceName = "empty";
		if ( Config.getBool("intent_muting_device", "app_mute", Config.IMD_app_mute ))
		{
			mutingDeviceName = Config.getString("intent_muting_device", "wrapped_muting_device", Config.IMD_wrapped_muting_device);
		}
		Application.D4("IntentMutingDevice", "WrappedMutingDeviceName = "+mutingDeviceName);
		mWrappedMutingDevice = MutingDeviceFactory.createMutingDevice(mutingDeviceName);
		
		// If the configured name yields another IntentMutingDevice, it is replaced by a device
		// built from the name "android". Mute and Unmute calls then never reach a second intent
		// sender.
		if( mWrappedMutingDevice instanceof IntentMutingDevice )
		{
			String defaultMD = "android";
			if( defaultMD.equals("intent") ) 
				defaultMD = "android";
			Application.D2("IntentMutingDevice", "IntentMutingDevice wrapped Muting device is also IntentMutingDevice! It's forbidden! Fallback to default mutingdevice:" + defaultMD);
			mWrappedMutingDevice = MutingDeviceFactory.createMutingDevice(defaultMD);
		}
	}
	
	private static void SendIntent(String actionName)
	{
		// Requires that the igo activity exists; the broadcast is sent through its application
		// context.
		Context ctx = Application.getIgoActivity().getApplicationContext(); 
		Intent i = new Intent(actionName);
		
		String cat = Config.getString("intent_muting_device", "category", Config.IMD_category );
		// An empty category or component setting leaves the intent without that restriction. The
		// component string is parsed as a flattened package/class name.
		if( cat.length() > 0 )
		{
			i.addCategory(cat);
		}
		
		String componentName = Config.getString("intent_muting_device", "component", Config.IMD_component );
		if( componentName.length() > 0 )
		{
			i.setComponent(ComponentName.unflattenFromString(componentName));
		}
		ctx.sendBroadcast(i);
	}
	
	public static void onExitPressed()
	{
		Application.D4("IntentMutingDevice", "onExitPressed" );
		String actionName = Config.getString("intent_muting_device", "exit_action", Config.IMD_exit_action );
		SendIntent(actionName);
	}
	

	@Override
	public void Mute() {
		String actionName = Config.getString("intent_muting_device", "start_action", Config.IMD_start_action );
		Application.D4("IntentMutingDevice", "Mute Intent: " + actionName );
		SendIntent(actionName);
		// The broadcast is sent before the wrapped device mutes.
		mWrappedMutingDevice.Mute();
	}

	@Override
	public void Unmute() {
		String actionName = Config.getString("intent_muting_device", "stop_action", Config.IMD_stop_action );
		Application.D4("IntentMutingDevice", "Unmute Intent: " + actionName );
		SendIntent(actionName);
		// As in Mute, the stop broadcast goes out first and the wrapped device unmutes afterwards.
		mWrappedMutingDevice.Unmute();
	}


}
