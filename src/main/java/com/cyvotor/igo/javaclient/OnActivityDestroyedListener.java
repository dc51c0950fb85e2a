/*
 * A one-method callback whose only argument is the IgoActivity being destroyed.
 */
package com.cyvotor.igo.javaclient;

/**
 * Told once when an IgoActivity is destroyed, so a helper bound to that activity can release it.
 */
public interface OnActivityDestroyedListener {
	void onActivityDestroyed(IgoActivity activity);
}
