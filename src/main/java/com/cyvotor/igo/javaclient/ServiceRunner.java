package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Starts and binds the main and SLAPI services of the application.
 */
public final class ServiceRunner {
	private static final String logname = "ServiceRunner";
	private final Context context;
	
	public ServiceRunner(Context c) {
		this.context = c;
		mainServiceIntent = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE");
		// setPackage keeps both intents inside this application's package.
		mainServiceIntent.setPackage(Application.anApplication.getPackageName());
		slapiServiceIntent = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER");
		slapiServiceIntent.setPackage(Application.anApplication.getPackageName());
	}
	/**
	 * With startServices, both services are started so they outlive the binding. Only the main
	 * service is bound. Each call unbinds the stored connection before it replaces it.
	 */
	synchronized public void bindMainService(boolean startServices) {
		if (startServices) {
			if (mainServiceIntent != null) {
				context.startService(mainServiceIntent);
			} else {
				Application.D3(logname, "Could not start MAINSERVICE");
			}
			if (slapiServiceIntent != null) {
				context.startService(slapiServiceIntent);
			} else {
				Application.D3(logname, "Could not start SLAPI_SERVER");
			}
		}
		unbindMainService(false);
		serviceconnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Application.D5(logname, "onServiceConnected");
				String s[] = new String[2];
				Service1 mainService;
				try {
					mainService = Service1.Stub.asInterface(service);
					// If the call fails, both entries of s stay null and are logged as such.
					mainService.function1("apple", s);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Application.D5(logname, "function1 returned:(" + 	s[0] + "," + s[1] + ")");
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays registered, and the system reconnects it, until it is unbound.
				Application.D5(logname, "onServiceDisconnected");
			}
		};
		
		final boolean bound = context.bindService(mainServiceIntent, serviceconnection, Context.BIND_AUTO_CREATE);
		Application.D5(logname, "bindService " + (bound?"OK":"problem"));
	}

	synchronized public void unbindMainService(boolean fromshutdown) {
		if (serviceconnection != null) {
			context.unbindService(serviceconnection);
			serviceconnection = null;
		}
		// Started services keep running after unbind unless stopped, so they are stopped only on
		// shutdown.
		if (fromshutdown) {
			context.stopService(mainServiceIntent);
			context.stopService(slapiServiceIntent);
		}
	}
	

	private ServiceConnection serviceconnection = null;
	private Intent mainServiceIntent = null;
	private Intent slapiServiceIntent = null;
}
