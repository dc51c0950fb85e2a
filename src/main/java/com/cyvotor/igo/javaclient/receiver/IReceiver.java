/*
 * ApplicationReceiver implements it with a flag that makes both calls safe to repeat.
 */
package com.cyvotor.igo.javaclient.receiver;

/**
 * A broadcast receiver that registers itself with the application. IgoActivity.registerReceiver
 * calls register, and onDestroy calls unregister for each one.
 */
public interface IReceiver {
	public void register();
	public void unregister();
}
