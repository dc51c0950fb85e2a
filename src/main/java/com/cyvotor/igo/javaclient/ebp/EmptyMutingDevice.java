/*
 * Muting device whose Mute and Unmute do nothing.
 */
package com.cyvotor.igo.javaclient.ebp;

public class EmptyMutingDevice implements IMutingDevice {
	public EmptyMutingDevice ()
	{
	}
	@Override
	public void Mute() {
	}
	@Override
	public void Unmute() {
	}
}
