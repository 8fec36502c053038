/*
 * A static switch turns timing on or off; while it is off, both calls return 0 and nothing is
 * logged. If profiling is switched on between the two calls, start is 0 and the logged value is
 * the full current time in milliseconds.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.log.Log;

public class PerfCtr {

	private static boolean doProfile;

	public static void setDoProfile(final boolean doIt) {
		doProfile = doIt;
	}

	public static long startMeasure() {
		if (!doProfile) {
			return 0;
		}
		return System.currentTimeMillis();
	}

	public static long stopMeasure(String msg, long start) {
		if (!doProfile) {
			return 0;
		}
		long now = System.currentTimeMillis();
		long diff = now - start;
		Log.d(PerfCtr.class, msg + ": " + (diff));
		return diff;
	}
}
