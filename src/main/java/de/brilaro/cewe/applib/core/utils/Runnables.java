/*
 * Runs an optional callback and does nothing when it is null.
 */
package de.brilaro.cewe.applib.core.utils;

import androidx.annotation.Nullable;

/**
 * Small helpers from runnables
 */
public class Runnables {
	public static void runIfNotNull(@Nullable Runnable r){
		if(r!=null){
			r.run();
		}
	}
}
