/*
 * Creates two process-wide executors when the class loads, each a standard thread pool wrapped by
 * MoreExecutors.listeningDecorator. The UI pool has a fixed size, while the misc pool grows and
 * shrinks with demand and runs at a lower thread priority.
 */
package de.brilaro.cewe.applib.core;

import java.util.concurrent.Executors;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;

/**
 * Shared executors of the app library: one for work the UI waits on (previews, generated
 * projects, bitmaps) and one for miscellaneous background jobs.
 */
public final class Globals {
	/**
	 * At least two threads even on a single core: 1 core gives 2 threads, 8 cores give 8, and
	 * further tasks wait in the queue.
	 */
	public static final ListeningExecutorService UIExecutor = MoreExecutors.listeningDecorator(
			Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()),
					new NamedThreadFactory("UIExecutor", Thread.NORM_PRIORITY, true)));

	/**
	 * A cached pool creates threads as needed without a limit and drops idle ones; its threads run
	 * one priority step below normal.
	 */
	public static final ListeningExecutorService MiscExecutor = MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(new NamedThreadFactory("MiscExecutor", Thread.NORM_PRIORITY - 1, true)));

	private Globals() {
	}
}
