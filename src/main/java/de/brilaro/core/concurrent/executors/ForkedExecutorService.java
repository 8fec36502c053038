package de.brilaro.core.concurrent.executors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Additionaly Implements {@link ExecutorService}
 */
public class ForkedExecutorService extends ForkedExecutor implements
		ExecutorService {
	//pool Shutdown
	boolean bShutdown;
	//list for waiting commands
	LinkedList<Runnable> pJobs = new LinkedList<Runnable>();
	//max local Threads
	int nMaxThreads;
	
	/**
	 * Instantiates a new forked executor service.
	 *
	 * @param nMaxThreads the n max threads
	 * @param pThreads    the threads
	 */
	public ForkedExecutorService(final int nMaxThreads,
	                             @Nullable final ThreadGroup pThreads) {
		super(pThreads);
		// At most this many threads are started by execute; further commands wait in pJobs in FIFO
		// order.
		this.nMaxThreads = nMaxThreads;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdown()
	 */
	public synchronized void shutdown() {
		// Only rejects new commands. Jobs already in the queue are still started by
		// onReleaseThread as threads finish.
		bShutdown = true;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	public synchronized @NotNull List<Runnable> shutdownNow() {
		shutdown();
		// The queue is swapped for a new one, so the returned list belongs to the caller and no
		// released thread can poll it. Running threads are interrupted through their group.
		LinkedList<Runnable> pJobs = this.pJobs;
		this.pJobs = new LinkedList<Runnable>();
		getThreads().interrupt();
		return pJobs;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isShutdown()
	 */
	public synchronized boolean isShutdown() {
		return bShutdown;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isTerminated()
	 */
	public synchronized boolean isTerminated() {
		return bShutdown && getNumThreads() == 0;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)
	 */
	public synchronized boolean awaitTermination(long timeout, @NotNull TimeUnit unit)
			throws InterruptedException {
		// Despite its name, this unit is nanoseconds. Each wait asks for at most 999,999 ns,
		// and the loop checks the count again after each one. For example, a timeout of 5
		// MILLISECONDS gives mi = 5,000,000, so the wait is 999,999 ns.
		TimeUnit _millis = TimeUnit.NANOSECONDS;
		while (getNumThreads() > 0 && timeout > 0) {
			long start = System.nanoTime();
			long mi = _millis.convert(timeout, unit);
			
			wait(0, mi > 999999 ? 999999 : (int) mi);
			// Elapsed time is converted back to the caller's unit before it is subtracted from the
			// remaining timeout.
			timeout -= unit.convert(System.nanoTime() - start, _millis);
		}
		return getNumThreads() == 0;
	}
	
	/* (non-Javadoc)
	 * @see de.brilaro.core.concurrent.executors.ForkedExecutor#onReleaseThread()
	 */
	protected synchronized void onReleaseThread() {
		// The releasing thread is still counted here, so <= is used rather than <. With a maximum
		// of 2 and a count of 2, a queued job starts (count 3), and the decrement that follows
		// brings it back to 2.
		if (getNumThreads() <= nMaxThreads && !pJobs.isEmpty()) {
			super.execute(pJobs.poll());
		}
	}
	
	/* (non-Javadoc)
	 * @see de.brilaro.core.concurrent.executors.ForkedExecutor#execute(java.lang.Runnable)
	 */
	public synchronized void execute(@NotNull Runnable command) {
		if (bShutdown) {
			throw new RejectedExecutionException(command.toString());
		}
		// Below the limit the command starts at once; otherwise it is queued until a running
		// thread finishes.
		if (getNumThreads() < nMaxThreads) {
			super.execute(command);
		} else {
			pJobs.add(command);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.util.concurrent.Callable)
	 */
	public synchronized @NotNull <T> Future<T> submit(@NotNull final Callable<T> task) {
		final Future<T> pFuture = new Future<T>();
		execute(new Runnable() {
			public void run() {
				// The worker is recorded so that cancel can interrupt it. It is cleared in
				// finally, so a late cancel cannot interrupt a thread that has moved on.
				pFuture.setWorker(Thread.currentThread());
				try {
					pFuture.set(task.call(), null);
				}
				catch (Throwable e) {
					pFuture.set(null, e);
				}
				finally {
					pFuture.setWorker(null);
				}
			}
		});
		return pFuture;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.lang.Runnable, java.lang.Object)
	 */
	public synchronized @NotNull <T> Future<T> submit(@NotNull final Runnable task, final T result) {
		return submit(new Callable<T>() {
			public T call() throws Exception {
				task.run();
				return result;
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.lang.Runnable)
	 */
	public synchronized @NotNull Future<?> submit(@NotNull final Runnable task) {
		return submit(task, null);
	}
	
	/**
	 * Submit all tasks.
	 *
	 * @param c the c
	 * @return the list
	 */
	public <T> List<java.util.concurrent.Future<T>> submitAll(final Collection<? extends Callable<T>> c) {
		// Each submit takes this executor's lock, even though this method is not synchronized.
		ArrayList<java.util.concurrent.Future<T>> result = new ArrayList<java.util.concurrent.Future<T>>(c.size());
		Iterator<? extends Callable<T>> it = c.iterator();
		for (int i = 0; i < c.size(); i++) {
			Callable<T> r = it.next();
			result.add(submit(r));
		}
		return result;
		
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection)
	 */
	public synchronized @NotNull <T> List<java.util.concurrent.Future<T>> invokeAll(
			@NotNull Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		// A timeout of 0 is treated as no limit by the overload below.
		return invokeAll(tasks, 0, TimeUnit.MILLISECONDS);
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 */
	public synchronized @NotNull <T> List<java.util.concurrent.Future<T>> invokeAll(
			@NotNull Collection<? extends Callable<T>> tasks, long timeout,
			@NotNull TimeUnit unit) throws InterruptedException {
		long time = TimeUnit.MILLISECONDS.convert(timeout, unit);
		if (timeout == 0) {
			// The check is on the raw timeout, so any zero value, whatever its unit, means wait
			// indefinitely.
			time = Long.MAX_VALUE;
		}
		List<java.util.concurrent.Future<T>> result = submitAll(tasks);
		
		while (time > 0) {
			boolean b = true;
			for (java.util.concurrent.Future<T> f : result) {
				if (!f.isDone()) {
					b = false;
					break;
				}
			}
			if (b) {
				return result;
			}
			
			long start = System.currentTimeMillis();
			// wait() releases this lock, so finishing threads can call releaseThread. Its
			// notifyAll wakes this loop, and the wait ends at the latest when the remaining
			// time runs out.
			wait(time);
			long d = System.currentTimeMillis() - start;
			
			time -= d;
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAny(java.util.Collection)
	 */
	public synchronized @NotNull <T> T invokeAny(
			@NotNull Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		List<java.util.concurrent.Future<T>> result = submitAll(tasks);
		while (true) {
			int failed = 0;
			ExecutionException last = null;
			for (java.util.concurrent.Future<T> f : result) {
				if (f.isDone()) {
					// The first future found done with a result wins. Failed ones are skipped
					// until all have failed. The other tasks keep running.
					try {
						return f.get();
					}
					catch (ExecutionException e) {
						failed++;
						last = e;
					}
				}
			}
			if (last != null && failed == result.size()) {
				throw last;
			}
			wait();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAny(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 */
	public synchronized <T> T invokeAny(
			@NotNull Collection<? extends Callable<T>> tasks, long timeout,
			@NotNull TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		long time = TimeUnit.MILLISECONDS.convert(timeout, unit);
		if (timeout == 0) {
			time = Long.MAX_VALUE;
		}
		List<java.util.concurrent.Future<T>> result = submitAll(tasks);
		
		while (time > 0) {
			int failed = 0;
			ExecutionException last = null;
			for (java.util.concurrent.Future<T> f : result) {
				if (f.isDone()) {
					try {
						return f.get();
					}
					catch (ExecutionException e) {
						failed++;
						last = e;
					}
				}
			}
			if (last != null && failed == result.size()) {
				throw last;
			}
			
			long start = System.currentTimeMillis();
			wait(time);
			long d = System.currentTimeMillis() - start;
			
			time -= d;
		}
		
		// Reached only when the time runs out before any future has a result.
		throw new TimeoutException();
	}
	
	public static class Future<V> implements java.util.concurrent.Future<V> {
		boolean bCancelled;
		
		boolean bFinished;
		
		V v;
		
		Throwable pError;
		
		Thread pWorker;
		
		private Future() {
		}
		
		/**
		 * Sets the worker.
		 *
		 * @param pWorker the new worker
		 */
		synchronized void setWorker(Thread pWorker) {
			this.pWorker = pWorker;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Future#cancel(boolean)
		 */
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			// The flag is set even if the task has already finished. The return value reports
			// whether it was still unfinished.
			bCancelled = true;
			if (pWorker != null) {
				pWorker.interrupt();
			}
			return !bFinished;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Future#isCancelled()
		 */
		public synchronized boolean isCancelled() {
			return bCancelled;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Future#isDone()
		 */
		public synchronized boolean isDone() {
			// A cancelled future counts as done, but get still blocks until set is called.
			return bCancelled || bFinished;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Future#get()
		 */
		public synchronized V get() throws InterruptedException,
				ExecutionException {
			// The loop guards against spurious wakeups.
			while (!bFinished) {
				wait();
			}
			if (pError != null) {
				throw new ExecutionException(pError);
			}
			return v;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
		 */
		public synchronized V get(long timeout, @NotNull TimeUnit unit)
				throws InterruptedException, ExecutionException,
				TimeoutException {
			long time = TimeUnit.MILLISECONDS.convert(timeout, unit);
			while (!bFinished && time > 0) {
				long start = System.currentTimeMillis();
				// The loop ensures time > 0 here, so this is never wait(0), which would block with
				// no limit.
				wait(time);
				time -= System.currentTimeMillis() - start;
			}
			if (bFinished) {
				if (pError != null) {
					throw new ExecutionException(pError);
				}
				return v;
			}
			throw new TimeoutException();
		}
		
		/**
		 * Sets the result.
		 *
		 * @param v      the v
		 * @param pError the error
		 */
		public synchronized void set(V v, Throwable pError) {
			// All fields are written before notifyAll, so a woken get sees both the value and the
			// error.
			this.bFinished = true;
			this.v = v;
			this.pError = pError;
			notifyAll();
		}
	}
}
