/*
 * Extends FlatLock so that a burst of tryDebounced calls runs the action once and drops the rest
 * until main.runDelayed calls unlock after the delay.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.android.core.concurrent.main;

import std.concurrent.FlatLock;

/**
 * Lock that runs an action only when it is not held and releases itself
 * after a delay, so that calls within that delay are dropped.
 */
public class DebounceLock extends FlatLock {
	public void unlockDelayed(final long durationMillis) {
		main.runDelayed(durationMillis, DebounceLock.this::unlock);
	}

	/**
	 * The finally schedules the unlock even when r throws; a false return means r was not run.
	 */
	public boolean tryDebounced(final long unlockDelay, Runnable r) {
		if (tryLock()) {
			try {
				r.run();
			} finally {
				unlockDelayed(unlockDelay);
			}
			return true;
		}
		return false;
	}

}
