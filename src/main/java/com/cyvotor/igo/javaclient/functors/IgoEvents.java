/*
 * Binds the platform's exit-pressed event to a handler that logs and then calls Application.exit
 * with true. The binding exists only once registerFunctors has run.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IgoEvents implements IFunctorCollection {
    private static final String logname = "IgoEvents";

	public void onExitPressed() {
        Application.D5(logname, "onExitPressed");
    	Application.exit(true);
	}

	@Override
	public void registerFunctors() {
    	AndroidGo.getInstance().registerFunctor("android.on_exit_pressed", this,
        		"onExitPressed");
	}
}
