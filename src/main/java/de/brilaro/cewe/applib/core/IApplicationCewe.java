/*
 * Implemented by the application to give modules its context and the time elapsed since they
 * started.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

/**
 * The application as the app library's modules see it.
 */
public interface IApplicationCewe {
	Context getApplicationContext();

	/**
	 * @return milliseconds since the modules were started
	 */
	long getElapsedTime();
}
