package de.brilaro.core.concurrent.executors;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Creates new Threads for given Runnables.
 * When a runnable finishes its thread will be destroyed.
 */
public class ForkedExecutor implements Executor {
    //nrLocal Threads
	protected int nThreads;
	//localThreadPool
	protected ThreadGroup pThreads;
	
	/**
	 * Instantiates a new forked executor.
	 *
	 * @param threads the threads
	 */
	public ForkedExecutor(@Nullable final ThreadGroup threads) {
		// A null group gets a fresh group under the uppermost thread group, named after this
		// class, so interrupting the group reaches only threads forked here.
		if (threads == null) {
			pThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), ForkedExecutor.class.getName());
		} else {
			pThreads = threads;
		}
	}
	
	/**
	 * Execute.
	 *
	 * @param command the command
	 */
	public synchronized void execute(@NotNull final Runnable command) {
		// The task is wrapped so the count drops even when the command throws. execute holds this
		// lock until addThread has run, and releaseThread needs the same lock, so a thread cannot
		// be released before it has been counted.
		Thread t = Forked.forkInto(pThreads, new Runnable() {
			public void run() {
				try {
					command.run();
				} finally {
					releaseThread();
				}
			}
		});
		//only count everything if thread could start
		if (t != null) {
			// A null thread means nothing was started, so the count must stay unchanged or it
			// would never drop back.
			addThread();
		}
	}
	
	/**
	 * new Thread started
	 */
	private synchronized void addThread() {
		nThreads++;
	}
	
	/**
	 * Release thread.
	 */
	private synchronized void releaseThread() {
		// The hook runs before the decrement, so the finishing thread is still included in the
		// count it sees.
		onReleaseThread();
		nThreads--;
		// Wakes callers of wait() on this executor, such as awaitTermination, invokeAll and
		// invokeAny.
		notifyAll();
	}
	
	protected synchronized void onReleaseThread() {
	}
	
	/**
	 * Gets the number of running threads
	 *
	 * @return the num threads
	 */
	public synchronized int getNumThreads() {
		return nThreads;
	}
	
	/**
	 * Gets the threads.
	 *
	 * @return the threads
	 */
	public synchronized ThreadGroup getThreads() {
		return pThreads;
	}
}
