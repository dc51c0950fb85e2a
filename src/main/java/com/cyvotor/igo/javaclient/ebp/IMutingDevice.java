/*
 * The pair of operations that every muting device implements: Mute and Unmute.
 */
package com.cyvotor.igo.javaclient.ebp;

public interface IMutingDevice {
	public void Mute ();
	public void Unmute ();
}
