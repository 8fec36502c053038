/*
 * AsyncIterator runs one data source query on its own TransactionThread, which takes operations
 * (update, next page, provide index, quick refresh, destroy) from a blocking queue in order and
 * keeps every DTO read so far in a result list. Public methods only enqueue operations. After each
 * read the thread replaces an unmodifiable snapshot that getEntries returns, and posts
 * DataSetChangedEvents with a rising token to the callback executor, which also adds and removes
 * observers. When the query emulator handles the query, the whole list is loaded at once.
 * Otherwise the thread pages through a data source iterator, optionally starting from a cached
 * iterator that it revalidates synchronously or in the background.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Lang;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPathChildrenLastModAsc;
import std.datasource.implementations.DataSourceCache;

public final class AsyncIterator implements Destroyable {

	// ========================================
	// static
	// ========================================

	private static boolean mQuickReturnDefault;

	// ========================================
	// nested classes
	// ========================================

	public interface ProgressCallback {

		/**
		 * Forwarded from the emulated query's progress hook; it is called directly, not through
		 * the callback executor.
		 */
		void
		onProgress(float progress, int processed_dtos);
	}

	public interface DataSetObserver {

		/**
		 * Delivered on the callback executor; the event's token grows by one for each event posted
		 * by the same iterator.
		 */
		void
		onDataSetChanged(DataSetChangedEvent event);
	}

	private interface Adapter<V> {

		void
		registerDataSetObserver(Runnable observer);

		V getView(int index);

		int getCount();

		int getViewType(int i);

		int getViewTypeCount();
	}

	public enum DataSetChangedSignal {

		/**
		 * if an error occured that prevents from querying the
		 * underlying backend.
		 */
		Failed,

		/**
		 * new elements were appended to the {@link AsyncIterator}
		 * it is sure that no element has been removed or
		 * entries have changed position.
		 * <p>
		 * **new elements** are those who are behind the current
		 * furthes next-page call. That means if your query matches
		 * 100 entries and you retrieved the 10 entries on the first
		 * page and then exec a next page, now 20 entries are accessible.
		 * {@code Appended} will tell you that entries 10-19 were appended
		 * to the list and 0-9 remain unchanged in the exact order.
		 */
		Appended,

		/**
		 * if there are any changes in the set of matchning entries
		 * apart from appending some at the end.
		 */
		Invalidated,

		/**
		 * if an Operation completed without encountering any changes
		 */
		NoChanges
	}

	/**
	 * Carries progress reported by the query emulator, passed on to the ProgressCallback
	 * unchanged.
	 */
	public static final class DataSourceQueryEmulationEvent {

		private final float mProgress;
		private final int   mProcessedDTOs;

		DataSourceQueryEmulationEvent(float progress, int processed_dtos) {
			mProgress = progress;
			mProcessedDTOs = processed_dtos;
		}

		public float getProgress() {
			return mProgress;
		}

		public int getProcessedDTOs() {
			return mProcessedDTOs;
		}
	}

	/**
	 * Built inside posted runnables; the entries are a copy of the result list taken when the
	 * event was queued, so later reads do not change it.
	 */
	public static final class DataSetChangedEvent {

		private final AsyncIterator                mIterator;
		private final DataSetChangedSignal         mType;
		private final long                         mToken;
		private final Result<List<DTO>, DSErr>     mREntries;

		private DataSetChangedEvent(AsyncIterator iterator, DataSetChangedSignal type, long token, Result<List<DTO>, DSErr> entries) {
			mIterator = iterator;
			mType = type;
			mToken = token;
			mREntries = entries;
		}

		public AsyncIterator getIterator() {
			return mIterator;
		}

		public Result<List<DTO>, DSErr> getEntries() {
			return mREntries;
		}

		public long getToken() {
			return mToken;
		}

		public DataSetChangedSignal getType() {
			return mType;
		}
	}

	public <T> Task<T>
	execute(Function<T, DataSource> t_first) {
		return null;
	}

	/////////////////////////////////////////////////////////////
	// DATA STRUCTURES
	/////////////////////////////////////////////////////////////

	private         boolean            mDestroyed;
	/**
	 * Read on the transaction thread each time emulation progress is published; null means
	 * progress is dropped.
	 */
	private         ProgressCallback   mProgressCallback;
	/**
	 * When true and a cache is present, every fetched DTO is also written to the cache in a
	 * background task. The constructor sets it from whether the data source yields an ok DSRemote
	 * abstraction; setPutDTOs overrides it.
	 */
	private         boolean            mPutDTOs;
	/**
	 * Written by the transaction thread from the iterator's size hint, with negative hints clamped
	 * to 0.
	 */
	private         long               mSizeHint;
	/**
	 * Added to, removed from and iterated only inside tasks submitted to the callback executor.
	 */
	private final   List<DataSetObserver> mObservers = new ArrayList<>();
	private DataSourceCache          mCache;
	private final
	TransactionThread mTransaction;
	/**
	 * Replaced, never mutated, so a caller holding an older list keeps a stable view.
	 */
	private
	List<DTO>                  mLatestValues; // unmodifiable list
	private boolean mDoQuickReturns;
	/**
	 * When it reports the query as emulated, the transaction thread uses the whole-list path
	 * instead of paging.
	 */
	private DataSourceQueryEmulator mQueryEmulator;

	/**
	 * Only iterators created afterwards without an explicit flag pick this up; existing ones keep
	 * their own setting.
	 */
	public static void setDoQuickReturnsDefault(boolean b) {
		mQuickReturnDefault = b;
	}

	public static boolean getDoQuickReturnsDefault() {
		return mQuickReturnDefault;
	}

	public void setDoQuickReturns(boolean quick_returns) {
		mDoQuickReturns = quick_returns;
	}

	private boolean doQuickReturns() {
		return mDoQuickReturns;
	}

	/**
	 * Passes no cache, so the thread neither reads a cached iterator nor writes one on destroy.
	 */
	public static AsyncIterator withEntries(Executor callback_executor, DataSource data_source, DSQuery.Query query) {
		return new AsyncIterator(callback_executor, data_source, null, query);
	}

	public static AsyncIterator withCachedEntries(Executor callback_executor, DataSource data_source, DSQuery.Query query) {
		return new AsyncIterator(callback_executor, data_source, VFS.getCache(), query);
	}

	public static AsyncIterator withCachedEntries(Executor callback_executor, DataSource data_source, DataSource cache, DSQuery.Query query) {
		return withCachedEntries(callback_executor, data_source, cache, query, mQuickReturnDefault);
	}

	public static AsyncIterator withCachedEntries(Executor callback_executor, DataSource data_source, DataSource cache, DSQuery.Query query, boolean quick_returns) {
		return new AsyncIterator(callback_executor, data_source, cache, query, quick_returns);
	}

	/**
	 * Builds a new set on each call that holds only the master of
	 * QueryByFilterPathChildrenLastModAsc.
	 */
	public Set<QueryMaster> getSimulateableQueries() {
		HashSet<QueryMaster> set = new HashSet<>();
		set.add(Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class));
		return set;
	}

	private AsyncIterator(Executor callback_executor, DataSource data_source, DataSource cache, DSQuery.Query query) {
		this(callback_executor, data_source, cache, query, mQuickReturnDefault);
	}

	/**
	 * The DataSourceCache wrapper is always built, but the thread receives it only when a cache
	 * source was given, and writes the cache on destroy exactly in that case.
	 */
	private AsyncIterator(Executor callback_executor, DataSource data_source, DataSource cache, DSQuery.Query query, boolean quick_returns) {
		mCache = new DataSourceCache(cache);
		mDoQuickReturns = quick_returns;
		mQueryEmulator = new DataSourceQueryEmulator(data_source, query);
		mTransaction = new TransactionThread(this, callback_executor, data_source, query, cache != null ? mCache : null, cache != null);

		mTransaction.start();
		// Until the thread publishes its first read, getEntries returns an empty list.
		mLatestValues = Collections.emptyList();

		// Decides the default for mPutDTOs from whether the source offers a remote abstraction.
		data_source.execute(DataSource.IsolationLevel.None, t -> {
			mPutDTOs = t.getAbstraction(DSRemote.class).isOk();
			return Result.none();
		});
	}

	@Override
	public void
	destroy() {
		if (mDestroyed)
			return;

		mQueryEmulator.destroy();
		mTransaction.exec(Operation.destroy());
		mTransaction.interrupt();
	}

	/**
	 * Revalidates the iterator and rereads one page from the start, so observers get Invalidated.
	 */
	public void update() {
		mTransaction.exec(Operation.update());
	}

	/**
	 * Reads one more page; observers get Appended, or NoChanges when nothing was left.
	 */
	public void nextPage() {
		mTransaction.exec(Operation.nextPage());
	}

	/**
	 * Reads pages until the index is held or a page adds nothing, then posts a single event.
	 */
	public void provideIndex(long index) {
		mTransaction.exec(Operation.provideEntryAt(index));
	}

	public List<DTO> getEntries() {
		return mLatestValues;
	}

	/**
	 * Returns the larger of the size hint and the count already loaded; for example, a hint of 5
	 * with 13 loaded gives 13.
	 */
	public long getEstimatedSize() {
		if (mSizeHint < mLatestValues.size())
			return mLatestValues.size();

		return mSizeHint;
	}

	public void setProgressCallback(ProgressCallback callback) {
		mProgressCallback = callback;
	}

	public void setPutDTOs(boolean put_dtos) {
		mPutDTOs = put_dtos;
	}

	/**
	 * Takes effect only when the callback executor runs the posted task, in the same queue as the
	 * change events.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		mTransaction.post(() -> mObservers.add(observer));
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mTransaction.post(() -> mObservers.remove(observer));
	}

	/////////////////////////////////////////////////////////////
	// TRANSACTION THREAD
	/////////////////////////////////////////////////////////////

	private static class TransactionThread extends Thread {

		/**
		 * Incremented only inside posted runnables, so tokens follow the order in which the
		 * executor runs the events.
		 */
		private long                    mToken;
		private Task                    mQuickRefreshTask = Task.SettableTask.create(); // background refresh, interrupted before a new one starts
		private final AsyncIterator     mParent;
		/**
		 * Atomic because background refresh tasks and the emulator's interrupt check read it from
		 * other threads.
		 */
		private AtomicBoolean           mDestroyed;
		private final DataSource        mDataSource;
		private final DSQuery.Query     mQuery;
		private boolean                 mUpdateCache;
		private final Executor          mExecutorCallbacks;
		/**
		 * Unbounded, so put only waits if the calling thread is interrupted.
		 */
		private final BlockingQueue<Operation> mQueryQueue;
		/**
		 * Every DTO read so far in iterator order; snapshots and event payloads are copies of it.
		 */
		private final List<DTO>         mResultCache;
		/**
		 * Null when the iterator was created without a cache; every cache access checks this.
		 */
		private       DataSourceCache   mCache;

		/**
		 * If {@code cache} is non-null it is read for quick results and,
		 * if {@code write_cache} is set, the iterator is stored into it
		 * when the thread is destroyed.
		 */
		TransactionThread(AsyncIterator parent, Executor executor_for_callbacks, DataSource ds, DSQuery.Query queries, DataSourceCache cache, boolean write_cache) {
			mParent = parent;
			mDestroyed = new AtomicBoolean(false);
			mDataSource = ds;
			mQuery = queries;
			mUpdateCache = write_cache;
			mExecutorCallbacks = executor_for_callbacks;
			mQueryQueue = new LinkedBlockingQueue<>();
			mResultCache = new ArrayList<>();
			mCache = cache;

			// Names the thread after the data source id and query.
			setName(mDataSource.getId() + ": " + mQuery.toString());
		}

		/**
		 * executes an operation by adding it to the operation queue.
		 * Operations are dequeued in order.
		 *
		 * @param op
		 */
		void exec(Operation op) {
			// Any thread may call this; an interrupt during put is rethrown as a Panic.
			try {
				mQueryQueue.put(op);
			} catch (InterruptedException e) {
				throw new Panic(e);
			}
		}

		@Override
		public void run() {
			// Each round takes one operation, then hands it to a path that keeps taking operations
			// itself until Destroy or an error ends it.
			try {
				do {
					Operation operation;

					try {
						operation = mQueryQueue.take();
					} catch (InterruptedException ignored) {
						// if the thread yields the interrupt than process
						// destruction and send it over to the iterator
						operation = Operation.destroy();
					}

					// Emulated path: Update, NextPage and QuickRefresh all end in
					// getEmulatedResults, while ProvideIndex does nothing because the whole list
					// is already loaded.
					if (mParent.mQueryEmulator.isQueryEmulated()) {
						while(true) {
							try {
								switch (operation.opCode) {
									case Destroy: {
										mDestroyed.set(true);
										mParent.mQueryEmulator.destroy();
										return;
									}
									case Update: {
										getEmulatedResults(null);
										break;
									}
									case NextPage:
										getEmulatedResults(null);
										break;
									case QuickRefresh:
										getEmulatedResults(operation.getRefreshDTOs());
										break;
									case ProvideIndex: {
										break;
									}
									default: {
										LoggerFactory.getLogger(getClass()).error("unkown opcode " + operation.opCode);
										throw new InternalError("unkown opcode " + operation.opCode);
									}
								}
								// An interrupt here skips the take, so the loop runs the current
								// operation again.
								operation = mQueryQueue.take();
							} catch (InterruptedException ignored) {
								// the current operation is processed again
							}
						}
					} else {
						// Non-emulated path: this function receives the iterator from the cache or
						// from DS.query and then serves the first operation and all later ones on
						// the same iterator.
						final Operation firstOp = operation;
						final Function<Result, Iterator<DTO>> function = result -> {
							Operation op = firstOp;
							Iterator<DTO> iterator = result;
							while(true) {
								try {
									switch (op.opCode) {

										case ProvideIndex: {
											// The index lies past the last held entry. Pages are
											// read without notifying until the index is reachable
											// or a page adds nothing. For example, with 13 held,
											// index 30 and 13 per page, two reads bring 26, then
											// 39 entries.
											if (mResultCache.size()-1 < op.accessibleIndex) {
												int count = -1;
												while (count != mResultCache.size()) {
													count = mResultCache.size();
													iterator = readNextPage(iterator, false, false);
													if (mResultCache.size()-1 >= op.accessibleIndex) {
														break;
													}
												}
												// Compares the iterator the function started with
												// against the current one; any replacement since
												// then, here or by an earlier Update or
												// QuickRefresh, makes the event Invalidated.
												final boolean changes = result != iterator;
												final List<DTO> copy = new ArrayList<>(mResultCache);
												post(() -> {
													mToken++;
													DataSetChangedEvent set_evt = new DataSetChangedEvent(mParent, changes ? DataSetChangedSignal.Invalidated : DataSetChangedSignal.Appended, mToken, Result.ok(copy));
													for (DataSetObserver ob : mParent.mObservers)
														ob.onDataSetChanged(set_evt);
												});
											} else {
												// entry is already accessible, no need to read more pages
												final List<DTO> copy = new ArrayList<>(mResultCache);
												post(() -> {
													mToken++;
													DataSetChangedEvent set_evt = new DataSetChangedEvent(mParent, DataSetChangedSignal.NoChanges, mToken, Result.ok(copy));
													for (DataSetObserver ob : mParent.mObservers)
														ob.onDataSetChanged(set_evt);
												});
											}
											break;
										}

										// Reads one page on the current iterator and notifies
										// observers.
										case NextPage: {
											iterator = readNextPage(iterator, false, true);
											break;
										}

										// A failed revalidation ends this function with the error;
										// the outer loop posts Failed and starts a fresh query for
										// the next queued operation.
										case Update: {
											Result<Iterator<DTO>, DSErr> it = iterator.revalidate();
											if (it.hasErr()) {
												return Result.err(it);
											}
											final Iterator<DTO> i = it.get();
											iterator = readNextPage(i, true, true);
											break;
										}

										// Uses the iterator that the background task revalidated,
										// clearing the list so observers get Invalidated.
										case QuickRefresh: {
											Result<Iterator<DTO>, DSErr> itr = op.getRefreshIterator();
											if (itr.hasErr()) {
												return Result.err(itr);
											}
											final Iterator<DTO> i = itr.get();
											iterator = readNextPage(i, true, true);
											break;
										}

										// Storing the current iterator lets a later iterator over
										// the same query start from the cache.
										case Destroy: {
											// update the cache
											if (mUpdateCache && mCache != null)
												DataSourceCache.putIterator(mCache.getDataSource(), mDataSource, mQuery, iterator);

											mDestroyed.set(true);
											return Result.none();
										}

										default: {
											LoggerFactory.getLogger(getClass()).error("unkown opcode " + op.opCode);
											throw new InternalError("unkown opcode " + op.opCode);
										}
									}

									// An interrupt during take leaves op unchanged, so the same
									// operation is served again.
									op = mQueryQueue.take();
								} catch (InterruptedException ignored) {
									// the current operation is processed again
								}
							}
						};

						Result<Iterator<DTO>, DSErr> result;
						// Tries the cached iterator first inside a transaction, and queries the
						// source only when it is missing or cannot be revalidated.
						if (mCache != null) {
							result = mDataSource.execute(DataSource.IsolationLevel.None, tx -> {
								final Result<Iterator<DTO>, DSErr> itr = DataSourceCache.getIterator(mCache.getDataSource(), mDataSource, mQuery);
								if (itr.isOk()) {
									// Quick returns serve the cached iterator at once and
									// revalidate it in the background, which later injects a
									// QuickRefresh operation.
									if (mParent.doQuickReturns()) {
										synchronized (this) {
											// this task will asynchronously revalidate the iterator and inject
											// an operation into this threads `QueryQueue`. must ensure that
											// not more than 1 background revalidation can run simulateously
											mQuickRefreshTask.interrupt();
											// The background task drops its result when it was
											// interrupted, the thread is destroyed, or the
											// revalidation error was caused by an interrupt.
											mQuickRefreshTask = Task.create(Exec.inLimitedBackground(), () -> {
												Result<Iterator<DTO>, DSErr> revalidated = itr.get().revalidate();
												if (Thread.currentThread().isInterrupted() || mDestroyed.get() || (revalidated.hasErr() && Lang.traceContains(revalidated.getErr(), InterruptedException.class))) {
													return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
												}

												// Carries either the revalidated iterator or the
												// error; an error makes the QuickRefresh case end
												// the function.
												Operation op = new Operation(OpCode.QuickRefresh, revalidated.isOk() ? revalidated.get() : null, revalidated.hasErr() ? revalidated.getErr() : null);
												exec(op);
												return Result.none();
											});
										}
										// Runs the operation loop on this thread with the
										// unrevalidated cached iterator until Destroy or an error.
										return function.apply(itr.get());
									} else {
										// Without quick returns the cached iterator is revalidated
										// synchronously before use.
										Result<Iterator<DTO>, DSErr> revalidated = itr.get().revalidate();
										if (revalidated.isOk())
											return function.apply(revalidated.get());

										// iterator is invalid, fallthrough to underlying operation
									}
								}

								return DS.query(mDataSource, mQuery, (Function) function);
							});
						} else {
							result = mDataSource.execute(DataSource.IsolationLevel.None, tx -> DS.query(mDataSource, mQuery, (Function) function));
						}

						// operation is the first one taken this round; if it was Destroy the
						// thread stops even on error, otherwise observers get Failed and the loop
						// continues.
						if (result.hasErr()) {
							if (operation.opCode == OpCode.Destroy) {
								// if optimization fails for whatever reason catch error here...
								mDestroyed.set(true);
								break;
							}

							dispatchErr(result.getErr());
						}
					}
				} while (!mDestroyed.get());

			} catch (Throwable t) {
				// Any unexpected throwable marks the thread destroyed and is rethrown as a Panic
				// on the main executor.
				Exec.inMain().submit(() -> {
					mDestroyed.set(true);
					throw new Panic("unexpected crash, rethrow in main", t);
				});
			}
		}

		/**
		 * A null argument runs the full emulated query with progress reporting; otherwise the
		 * given list from a quick refresh is used as the result.
		 */
		private void getEmulatedResults(Result<List<DTO>, DSErr> refresh_iterator) {
			// The emulator may deliver a newer list later; it is queued as a QuickRefresh so the
			// list and observers are updated on this thread.
			DataSourceQueryEmulator.QuickUpdateRunnable quickRunnable = new DataSourceQueryEmulator.QuickUpdateRunnable() {
				@Override
				public void
				redefine(Result<List<DTO>, DSErr> newList) {
					// do not execute this directly, wrap into a Operation request and queue
					exec(new Operation(OpCode.QuickRefresh, newList.isOk() ? newList.get() : null, newList.hasErr() ? newList.getErr() : null));
				}
			};

			Result<List<DTO>, DSErr> result = refresh_iterator == null ? mParent.mQueryEmulator.queryEntireList(new Progress<DataSourceQueryEmulationEvent>() {
				@Override
				public void
				publishProgress(DataSourceQueryEmulationEvent event) {
					if (mParent.mProgressCallback != null)
						mParent.mProgressCallback.onProgress(event.getProgress(), event.getProcessedDTOs());
				}

				@Override
				public boolean
				isInterrupted() {
					// The emulator's interrupt check follows the destroyed flag.
					return mDestroyed.get();
				}
			}, !mParent.doQuickReturns() ? null : quickRunnable) : refresh_iterator;

			// An unchanged list posts no event and writes nothing to the cache.
			if (result.isOk()) {
				if (dtosEqual(mResultCache, result.get()))
					return;

				mResultCache.clear();
				mResultCache.addAll(result.get());

				if (mParent.mPutDTOs && mCache != null) {
					// Copies the result so the background cache writes do not read the list while
					// this thread changes it.
					ArrayList<DTO> dtos = new ArrayList<>(result.get());
					Task.create(Exec.inLimitedBackground(), () -> {
						for (DTO entry : dtos)
							DataSourceCache.putDTO(mCache.getDataSource(), entry);

						return Result.none();
					});
				}

				mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

				// A queued refresh reports Invalidated; a full reload reports Appended.
				final boolean post_refresh = refresh_iterator != null;
				final List<DTO> copy = new ArrayList<>(mResultCache);
				post(() -> {
					mToken++;
					DataSetChangedEvent set_evt = new DataSetChangedEvent(mParent, post_refresh ? DataSetChangedSignal.Invalidated : DataSetChangedSignal.Appended, mToken, Result.ok(copy));

					for (DataSetObserver obs : mParent.mObservers)
						obs.onDataSetChanged(set_evt);
				});
			} else {
				dispatchErr(result.getErr());
			}
		}

		/**
		 * Compares sizes, then hash codes position by position, so equal hash codes count as equal
		 * DTOs. Two empty lists count as different, so an empty result still publishes an event.
		 */
		static boolean dtosEqual(List<DTO> a, List<DTO> b) {
			if (a.size() != b.size())
				return false;

			if (a.size() == 0)
				return false;

			for (int i = 0; i < a.size(); i++) {
				if (a.get(i).hashCode() != b.get(i).hashCode()) {
					return false;
				}
			}

			return true;
		}


		/**
		 * Posts a Failed event whose entries hold the error.
		 */
		void dispatchErr(DSErr err) {
			post(() -> {
				mToken++;
				DataSetChangedEvent set_evt = new DataSetChangedEvent(mParent, DataSetChangedSignal.Failed, mToken, Result.err(err));

				for (DataSetObserver obs : mParent.mObservers)
					obs.onDataSetChanged(set_evt);
			});
		}

		/**
		 * All observer work goes through the callback executor, never this thread.
		 */
		void post(Runnable runnable) {
			mExecutorCallbacks.submit(runnable);
		}

		/**
		 * Reads up to one page into mResultCache, refreshes the size hint and snapshot, optionally
		 * posts an event, and returns the iterator to continue from, which may be a revalidated
		 * replacement.
		 */
		Iterator<DTO> readNextPage(Iterator<DTO> iterator_, boolean clear_array_on_iterator_invalidate, boolean invoke_obs) {
			Iterator<DTO>     iterator                    = iterator_;

			// Update and refresh start the list over from the iterator's first entry.
			if (clear_array_on_iterator_invalidate)
				mResultCache.clear();

			Result<Long, DSErr> res_size_hint = iterator.getSizeHint();
			if (res_size_hint.isOk()) {
				mParent.mSizeHint = res_size_hint.get();
				if (mParent.mSizeHint < 0)
					mParent.mSizeHint = 0;
			}

			// Page size from the query, with 13 passed as the fallback.
			long              page_size            = mQuery.getPageSize().get(13L);
			ArrayList<DTO>    entries_to_cache     = new ArrayList<>();
			long              appended             = 0;

			// Steps one entry at a time; a move of zero or less means the iterator is exhausted.
			while (page_size > 0) {
				Result<Long, DSErr> r_moved = iterator.move(1);
				if (r_moved.isOk()) {
					long moved = r_moved.get();
					if (moved <= 0)
						break;
				} else {

					// An invalidated iterator is revalidated, the list cleared and the page
					// restarted, which makes the event Invalidated.
					if (r_moved.getErr().getType() == DSErr.DSErrType.IteratorInvalidated) {
						Result<Iterator<DTO>, DSErr> new_itr = iterator.revalidate();
						if (new_itr.hasErr()) {
							dispatchErr(new_itr.getErr());
							return iterator;
						}

						// restart the page on the revalidated iterator
						page_size = mQuery.getPageSize().get(13L);
						iterator = new_itr.get();
						mResultCache.clear();
						clear_array_on_iterator_invalidate = true;
						continue;
					} else {
						// Other move errors post Failed and return before the snapshot or event,
						// so entries read so far stay in mResultCache but not in getEntries.
						dispatchErr(r_moved.getErr());
						return iterator;
					}
				}

				Result<DTO, DSErr> r_entry = iterator.getCurrent();
				if (r_entry.isOk()) {
					DTO entry = r_entry.get();

					entries_to_cache.add(entry);
					mResultCache.add(entry);

					appended++;
					page_size--;
				} else {
					// An invalidated current entry is skipped without counting toward the page;
					// the loop moves on.
					if (r_entry.getErr().getType() != DSErr.DSErrType.IteratorInvalidated) {

						// revalidation here would make no sense, user would be
						// forced to refresh iterator until no error occured
						// could block thread for a long time.
						dispatchErr(r_entry.getErr());
						return iterator;
					}
				}
			}

			// cache only
			if (mParent.mPutDTOs && mCache != null) {
				// Fire-and-forget cache writes of this page's entries only.
				Task.create(Exec.inLimitedBackground(), () -> {
					for (DTO entry : entries_to_cache)
						DataSourceCache.putDTO(mCache.getDataSource(), entry);

					return Result.none();
				});
			}

			// Publishes the new snapshot before observers are told.
			mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

			// Signal choice: a cleared list gives Invalidated, a page that added nothing gives
			// NoChanges, and anything else gives Appended; for example, 13 new entries give
			// Appended.
			if (invoke_obs) {
				// insert dataset change into callback queue
				final DataSetChangedSignal signal = clear_array_on_iterator_invalidate ? DataSetChangedSignal.Invalidated : appended == 0 ? DataSetChangedSignal.NoChanges : DataSetChangedSignal.Appended;

				final List<DTO> copy = new ArrayList<>(mResultCache);
				post(() -> {
					mToken++;
					DataSetChangedEvent set_evt = new DataSetChangedEvent(mParent, signal, mToken, Result.ok(copy));

					for (DataSetObserver obs : mParent.mObservers)
						obs.onDataSetChanged(set_evt);
				});
			}

			return iterator;
		}
	}

	/**
	 * Codes dispatched by both transaction paths; an unknown code logs and throws InternalError.
	 */
	private enum OpCode {
		Destroy,
		Update,
		NextPage,
		ProvideIndex,
		QuickRefresh
	}

	/**
	 * A queued request; accessibleIndex matters only for ProvideIndex and is -1 for the other
	 * factories and 0 for refreshes.
	 */
	private static class Operation {

		final OpCode opCode;
		final long   accessibleIndex;
		/**
		 * set for {@code OpCode.QuickRefresh} operations created from a DTO list
		 */
		Result<List<DTO>, DSErr>     refreshDTOs;
		/**
		 * set for {@code OpCode.QuickRefresh} operations created from an iterator
		 */
		Result<Iterator<DTO>, DSErr> refreshIterator;

		private Operation(OpCode code, long accessible_index) {
			opCode = code;
			accessibleIndex = accessible_index;
		}

		/**
		 * List form, used by the emulated path; a non-null error takes precedence over the list.
		 */
		Operation(OpCode code, List<DTO> dtos, DSErr err) {
			opCode = code;
			accessibleIndex = 0;
			if (err != null)
				refreshDTOs = Result.err(err);
			else
				refreshDTOs = Result.ok(dtos);
		}

		/**
		 * Iterator form, used by the cached path's background revalidation; a non-null error takes
		 * precedence.
		 */
		Operation(OpCode code, Iterator<DTO> iterator, DSErr err) {
			opCode = code;
			accessibleIndex = 0;
			if (err != null)
				refreshIterator = Result.err(err);
			else
				refreshIterator = Result.ok(iterator);
		}

		public Result<List<DTO>, DSErr> getRefreshDTOs() {
			return refreshDTOs;
		}

		public Result<Iterator<DTO>, DSErr> getRefreshIterator() {
			return refreshIterator;
		}

		public static Operation destroy() {
			return new Operation(OpCode.Destroy, -1);
		}

		public static Operation update() {
			return new Operation(OpCode.Update, -1);
		}

		public static Operation nextPage() {
			return new Operation(OpCode.NextPage, -1);
		}

		/**
		 * The index is compared against the last position held in the result list.
		 */
		public static Operation provideEntryAt(long index) {
			return new Operation(OpCode.ProvideIndex, index);
		}

	}
}
