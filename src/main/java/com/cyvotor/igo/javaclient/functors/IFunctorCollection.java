/*
 * BrowserFunctors is one such set: it binds "android.browser.open_url" to its openUrl.
 */
package com.cyvotor.igo.javaclient.functors;

/**
 * A set of methods the engine may call by name; registerFunctors binds them with
 * AndroidGo.registerFunctor.
 */
public interface IFunctorCollection
{
	void registerFunctors();
}
