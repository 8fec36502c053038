package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;

import io.IOErr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.ThreadSafe;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.implementations.DataSourceCache;

/**
 * An IBitmap Look And Feel is a specific Scale transformation with a known options hash. It is recommended that the
 * Loader does not rely on internal state or options of the LnF and instead uses the given options parameter to compute
 * the right amount of Scale. Then the lnf should only determine the leverage point, cache data, fallbacks, preferred
 * Scale and other implementation specific things.
 * <p>
 * A look and feel is not reentrant and not thread safe.
 */
public final class BitmapLookAndFeel<E extends BitmapLookAndFeel.LookAndFeelOptions> {
	private static boolean sVerboseDebug = false;
	private static ThreadGroup mPreflightGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),
			BitmapLookAndFeel.class.getName() + ".preflight");
	/**
	 * The preflight pool is sized at twice the processor count, e.g. 16 threads on 8 cores, and
	 * its threads live in their own group under the uppermost thread group.
	 */
	private static final Executor sPreflightDecode =
			Exec.from(new ForkedExecutorService(Runtime.getRuntime().availableProcessors() * 2, mPreflightGroup));
	private String mDescriptor;
	private final int mCompressQuality;
	private final E mOptions;
	private final BitmapRasterizer<E> mRasterizer;
	private final IGraphics mGraphics;

	public BitmapLookAndFeel(IGraphics g, E options, BitmapRasterizer<E> rasterizer) {
		mCompressQuality = 95;
		mOptions = options;
		mRasterizer = rasterizer;
		mGraphics = g;
	}


	public E getOptions() {
		return mOptions;
	}

	public IGraphics getGraphics() {
		return mGraphics;
	}

	/**
	 * Wrapper to ensure a croak free operation regardless of how the rasterizer has been implemented and regardless
	 * of the graphics context of the input bitmap.
	 */
	public Result<IBitmap, DecErr> execute(IBitmap b) {
		try {
			IBitmap result;

			// Rasterizers marked ThreadSafe are called concurrently. All others are serialized on
			// the rasterizer instance itself, so look-and-feels that share one rasterizer also
			// wait on each other.
			if (mRasterizer instanceof ThreadSafe) {
				result = mRasterizer.createBitmap(mOptions, b);
			} else {
				synchronized (mRasterizer) {
					result = mRasterizer.createBitmap(mOptions, b);
				}
			}

			// Graphics contexts are compared by identity. A bitmap from any other context is
			// copied into this one, and the rasterizer's own bitmap is then destroyed, so the
			// caller only ever owns the copy.
			if (result.getGraphics() == getGraphics()) {
				return Result.ok(result);
			} else {
				org.slf4j.LoggerFactory.getLogger(getClass())
						.warn("the rasterizer {} returned a bitmap in the wrong context", mRasterizer);
				IBitmap copy = UtilBitmap.copy(getGraphics(), result);
				result.destroy();

				return Result.ok(copy);
			}

		} catch (OutOfMemoryError e) {
			return Result.err(new DecErr(DecErrType.OutOfMemory, "failed to raster the buffer"));
		}


	}

	/**
	 * Does the whole loader pipeline (caching, rastering, etc. pp) synchronous and without synchronization points
	 * (is threadsafe).
	 */
	@Deprecated
	public Result<IBitmap, DecErr> execute(DataSource dataSource, Id dtoId) {

		// This context never reports interruption and discards progress, so the call always runs
		// to completion.
		return execute(dataSource, dtoId, true, true, new TaskContext<Float>() {
			@Override
			public boolean isInterrupted() {
				return false;
			}

			@Override
			public void publishProgress(Float progress) {

			}
		});
	}

	@Deprecated
	public Result<IBitmap, DecErr> execute(DataSource dataSource, Id dtoId, boolean estimateTransparency, boolean tryRaster,
	                                       TaskContext<Float> progress) {
		AdvancedBitmapResult r = execute(DataSourcePool.create(dataSource), dtoId, StandardBitmapLoader.EXACT);

		if (r.getBitmap().isPresent()) {
			return Result.ok(r.getBitmap().get());
		}
		// A result with neither a bitmap nor a decoder error breaks the result contract, so it
		// panics instead of returning an empty error.
		if (r.getDecoderError().isEmpty()) {
			throw new Panic();
		}
		return Result.err(r.getDecoderError().get(0));
	}

	@Deprecated
	public AdvancedBitmapResult executeFromCache(DataSource cache, Id id, LoadFlag... flags) {
		return execute(DataSourcePool.create(cache), id, null, flags);
	}

	@Deprecated
	public AdvancedBitmapResult execute(DataSourcePool dataSources, Id id, TaskContext<Float> progress, LoadFlag... flags) {
		Set<LoadFlag> loadFlags = convertFlags(flags);
		{
			// Offline takes precedence over NotSloppy. Without either flag the sloppy loader is
			// used.
			if (loadFlags.contains(LoadFlag.Offline)) {
				return execute(dataSources, id, StandardBitmapLoader.OFFLINE);
			} else if (loadFlags.contains(LoadFlag.NotSloppy)) {
				return execute(dataSources, id, StandardBitmapLoader.EXACT);
			} else {
				return execute(dataSources, id, StandardBitmapLoader.SLOPPY);
			}
		}
	}

	public AdvancedBitmapResult execute(DataSourcePool dataSources, Id id, BitmapLoader loader) {
		DataSource mainDS = dataSources.getDataSource(id).asNullable();
		if (mainDS == null) {
			return AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable").setFailedId(id));
		}
		DataSource cDS = dataSources.getCache().asNullable();

		// Required deliberately falls through to Ignored once a cache is known to exist. Any other
		// usage value panics.
		switch (loader.getCacheUsage()) {
			case Required:
				if (cDS == null) {
					return AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader).setFailedId(id));
				}
			case Ignored:
				break;
			default:
				throw new Panic();
		}
		// The cache transaction is opened inside the main transaction, so both stay open while the
		// loader prepares and loads.
		Result<AdvancedBitmapResult, DSErr> result = DS.executeTransaction(mainDS, DataSource.IsolationLevel.Default, t -> {

			if (cDS != null) {
				return DS.executeTransaction(cDS, DataSource.IsolationLevel.Default, cache -> {

					try {
						// onPrepareCache must finish before onLoad, which receives the path it
						// returned. A preparation failure becomes a failed result, not a
						// transaction error.
						Path cachePath = loader.onPrepareCache(this, t, id, cache);
						return Result.ok(loader.onLoad(this, t, id, cache, cachePath));
					} catch (PreparationFailedException e) {
						return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, new AsyncErr(AsyncErr.AsyncErrType.Failed, e))));
					}


				});

			} else {
				// Without a cache, onLoad gets null for both the cache transaction and the cache
				// path.
				return Result.ok(loader.onLoad(this, t, id, null, null));
			}
		});

		// Transaction errors are folded into a failed result, so callers only ever inspect an
		// AdvancedBitmapResult.
		if (result.hasErr()) {
			return AdvancedBitmapResult.failed(result.getErr());
		}
		return result.get();

	}

	public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(DataSourcePool dataSources, Id id, BitmapLoader loader) {
		// Preflight resolution runs on the shared preflight pool, cache preparation runs at low
		// priority and loading runs in the background.
		return asyncExecute(dataSources, id, sPreflightDecode, Exec.inLowPriority(), Exec.inBackground(), loader);
	}

	/**
	 * this is a convenience method which can be used to get the LnF output cache directly which can be fast and
	 * efficient.
	 */
	@Nullable
	public AdvancedBitmapResult decodeThumbnail(DataSourcePool dataSources, Id id) {
		DataSource cache = dataSources.getCache().asNullable();
		if (cache == null) {
			return null;
		}
		// The cache key combines the id with the options hash, so a change to any hashed option
		// value misses the earlier entry.
		Path p = DataSourceCache.getCachePath(id, getOptionsHash());
		ImageDecoderOptions o = ImageDecoderOptions.simple();
		Result<Result<IBitmap, DecErr>, DSErr> result = DS.executeTransaction(cache, DataSource.IsolationLevel.Default, t -> {
			DSPathRead readAbstraction = t.getAbstraction(DSPathRead.class).get();
			return readAbstraction.read(p, is -> {
				return Result.ok(UtilBitmap.decodeBitmap(getGraphics(), is, o));
			});

		});
		// Any failure, whether in the transaction, the read or the decode, yields null, just as a
		// missing cache does.
		if (result.isOk() && result.get().isOk()) {
			return AdvancedBitmapResult.ok(result.get().get());
		}
		return null;
	}

	private TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(DataSourcePool dataSources, Id id, Executor preflightExecutor, Executor execCacheLoad, Executor loadExec, BitmapLoader loader) {
		// The steps below mirror the synchronous execute, but preparation and loading each run on
		// their own executor and are awaited in turn.
		return TaskWithProgress.create(preflightExecutor, Float.class, task -> {
			DataSource mainDS = dataSources.getDataSource(id).asNullable();
			if (mainDS == null) {
				return Result.ok(AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable").setFailedId(id)));
			}
			DataSource cDS = dataSources.getCache().asNullable();
			switch (loader.getCacheUsage()) {
				case Required:
					if (cDS == null) {
						return Result.ok(AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader).setFailedId(id)));
					}
				case Ignored:
					break;
				default:
					throw new Panic();
			}
			// Interruption is checked before the main transaction opens and again between
			// preparation and loading. A running step is not aborted.
			if (task.isInterrupted()) {
				return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt, new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
			}
			Result<AdvancedBitmapResult, DSErr> result = DS.executeTransaction(mainDS, DataSource.IsolationLevel.Default, t -> {

				if (cDS != null) {
					return DS.executeTransaction(cDS, DataSource.IsolationLevel.Default, cache -> {

						Result<Path, AsyncErr> pathResult = Task.create(execCacheLoad, () -> {
							try {
								Path cachePath = loader.onPrepareCache(this, t, id, cache);
								// A null path cannot be carried as the task's value, so the root
								// path stands in for it and is mapped back to null below. As a
								// result, a loader that really returns the root path receives null
								// in onLoad.
								if (cachePath == null) {
									cachePath = Path.getRoot();
								}
								return Result.ok(cachePath);
							} catch (PreparationFailedException e) {
								return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
							}
						}).await();
						if (pathResult.hasErr()) {
							// Executor failures during preparation become a failed result with an
							// Executor DecErr rather than a transaction error.
							return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, pathResult.getErr())));
						}
						Path cacheParameter = pathResult.get().equals(Path.getRoot()) ? null : pathResult.get();
						if (task.isInterrupted()) {
							return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt, new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
						}
						Result<AdvancedBitmapResult, AsyncErr> loadResult = Task.create(loadExec, () -> {
							return Result.ok(loader.onLoad(this, t, id, cache, cacheParameter));
						}).await();
						if (loadResult.hasErr()) {
							return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, loadResult.getErr())));
						}
						return Result.ok(loadResult.get());

					});

				} else {

					Result<AdvancedBitmapResult, AsyncErr> loadResult = Task.create(loadExec, () -> {
						return Result.ok(loader.onLoad(this, t, id, null, null));
					}).await();
					if (loadResult.hasErr()) {
						return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, loadResult.getErr())));
					}
					return Result.ok(loadResult.get());
				}
			});

			// The task itself always succeeds with a result. Errors, including interruption,
			// appear only inside AdvancedBitmapResult.
			if (result.hasErr()) {
				return Result.ok(AdvancedBitmapResult.failed(result.getErr()));
			}
			return Result.ok(result.get());
		});
	}

	@Deprecated
	public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(Executor executor, DataSourcePool dataSources, Id id, LoadFlag... flags) {
		Set<LoadFlag> loadFlags = convertFlags(flags);

		if (loadFlags.contains(LoadFlag.Offline)) {
			return asyncExecute(dataSources, id, StandardBitmapLoader.OFFLINE);
		} else if (loadFlags.contains(LoadFlag.NotSloppy)) {
			return asyncExecute(dataSources, id, StandardBitmapLoader.EXACT);
		} else {
			return asyncExecute(dataSources, id, StandardBitmapLoader.SLOPPY);
		}
	}

	@Deprecated
	public TaskWithProgress<Result<IBitmap, DecErr>, Float> asyncExecute(Executor executor, DataSource dataSource, Id dtoId, boolean estimateTransparency, boolean tryRaster) {
		return TaskWithProgress.create(executor, Float.class, taskContext -> {
			return Result.ok(execute(dataSource, dtoId, estimateTransparency, tryRaster, taskContext));
		});
	}

	public enum CacheUsage {
		Ignored, Required
	}

	@Deprecated
	private Set<LoadFlag> convertFlags(LoadFlag[] flags) {
		// A TreeSet drops duplicate flags. Only membership is tested afterwards, so flag order
		// does not matter.
		Set<LoadFlag> loadFlags = new TreeSet<>();
		for (LoadFlag flag : flags) {
			loadFlags.add(flag);
		}
		return loadFlags;
	}

	/**
	 * Computes (once) a hash over the rasterizer class and the values of all getters of the options.
	 */
	public String getOptionsHash() {
		// The hash is computed lazily once and then reused. Options must therefore not change
		// after the first call, and because the lazy init is unsynchronized, concurrent first
		// calls may each compute it.
		if (mDescriptor == null) {
			HashCalculator hashCalculator = Objects.getHashCalculator();
			// getMethods also returns inherited public methods, so getClass passes the getter
			// filter. Its Class value is unmatched and is only printed, never hashed.
			Method[] methods = mOptions.getClass().getMethods();
			// getMethods returns methods in no particular order, so sorting by name keeps the hash
			// stable between runs.
			Arrays.sort(methods, (m1, m2) -> m1.getName().compareTo(m2.getName()));
			// The rasterizer class name is hashed first, so the same options used with a different
			// rasterizer give a different hash.
			hashCalculator.update(mRasterizer.getClass().getName());
			for (Method method : methods) {
				if (method.getTypeParameters().length <= 0
						&& (method.getName().startsWith("get") || method.getName().startsWith("is"))) {
					try {
						Object value = method.invoke(mOptions);
						// Null values and values of unmatched types, for example a Scale that is
						// not Hashable, add nothing to the hash, so changes to them do not change
						// it.
						if (value != null) {
							Lang.match(value,
									Lang.unmatched_(o -> Lang.println("unkown type, this value is invariant {}", o)),
									Lang.is_(Integer.class, hashCalculator::update),
									Lang.is_(Float.class, hashCalculator::update),
									Lang.is_(Double.class, hashCalculator::update),
									Lang.is_(Long.class, hashCalculator::update),
									Lang.is_(Boolean.class, hashCalculator::update),
									Lang.is_(String.class, hashCalculator::update),
									Lang.is_(Hashable.class, hashCalculator::update));
						}
					} catch (IllegalAccessException e) {
						// Reflection failures panic, because a partial hash would silently collide
						// with other options.
						throw new Panic(e);
					} catch (InvocationTargetException e) {
						throw new Panic(e);
					}
				} else if (sVerboseDebug) {
					LoggerFactory.getLogger(getClass()).warn("this method is not a getter: {}", method);
				}
			}
			mDescriptor = hashCalculator.getHash();
		}
		return mDescriptor;
	}

	@Deprecated
	public enum LoadFlag {
		Offline,
		UseSizeEstimation,
		NotSloppy,
		OptimizeLocalDataSource,
		WriteCachePreview128,
		WriteCacheLnF,
		WriteCacheDTO,
		WriteCacheThumb,
		WriteCacheBlob,
		EstimateTransparency,
		IgnoreTransparency,
		UseThumbnails,
		OptimizeHighLatencyThumbnails,
		OptimizeHighLatencyDTO,
		VerifyRevision
	}

	public enum BitmapResultState {
		/**
		 * The resource has been loaded as exact as possible.
		 */
		Ok,
		/**
		 * Just the old revision (e.g. from cache) could be used and a new revision is available or transit, cloud are no more retrievable.
		 */
		SloppyRevisionMismatch,
		/**
		 * In the current state, there exists an original image but the requested resolution could have not been loaded correctly, instead the original has been rastered.
		 */
		SloppyLowResOriginal,

		/**
		 * In the current without transit or cloud state, there exists a low resolution thumbnail, which is returned. Messurements or exports
		 * may not correct.
		 */
		@Deprecated
		SloppyLowResThumb,

		/**
		 * There is a cloud datasource and none are reachable, hence the content has not been loaded from cloud datasource, and also
		 * has not been found in the cache hierarchy.
		 */
		SloppyDecErr,
		/**
		 * There is no image in the cache and no rastered file
		 */
		Failed,

		Cancelled

	}

	/**
	 * The result of loading an image resource hidden behind datasources which possibly cache content and do lowest
	 * effort loading.
	 */
	public static final class AdvancedBitmapResult {
		private BitmapResultState mState;
		private final List<DecErr> mDecErrs = new ArrayList<>();
		private Optional<IBitmap> mBmp = Optional.none();
		private Optional<DTO> mDTO = Optional.none();

		private AdvancedBitmapResult() {

		}

		private boolean isExact() {
			// Exact means a bitmap is present and not a single decoder error was recorded.
			return mDecErrs.size() == 0 && mBmp.isPresent();
		}

		private boolean hasBitmap() {
			return mBmp.isPresent();
		}

		private AdvancedBitmapResult makeSloppy(DSErr decErr) {
			return makeSloppy(DecErr.fromDataSource(decErr));
		}

		private AdvancedBitmapResult makeSloppy(DecErr decErr) {
			// makeSloppy returns a new result and leaves this one unchanged. It keeps the DTO,
			// bitmap and earlier errors, appends the new error and sets the state to SloppyDecErr.
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mDTO = mDTO;
			r.mDecErrs.addAll(mDecErrs);
			r.mBmp = mBmp;
			r.mDecErrs.add(decErr);
			r.mState = BitmapResultState.SloppyDecErr;
			return r;
		}

		public Optional<DTO> getDTO() {
			return mDTO;
		}

		public Optional<IBitmap> getBitmap() {
			return mBmp;
		}

		public static AdvancedBitmapResult withNewBitmap(AdvancedBitmapResult oldBmp, IBitmap bmp) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mBmp = Optional.some(bmp);
			// The old result's errors, DTO and state carry over, and only the bitmap is replaced.
			r.mDecErrs.addAll(oldBmp.mDecErrs);
			r.mDTO = oldBmp.mDTO;
			r.mState = oldBmp.mState;
			return r;
		}

		public static AdvancedBitmapResult withNewBitmapSloppyDecErr(AdvancedBitmapResult oldBmp, IBitmap bmp) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mBmp = Optional.some(bmp);
			r.mDecErrs.addAll(oldBmp.mDecErrs);
			r.mDTO = oldBmp.mDTO;
			r.mState = BitmapResultState.SloppyDecErr;
			return r;
		}

		private static AdvancedBitmapResult lowResLimitedCache(IBitmap bmp) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.SloppyLowResThumb;
			r.mBmp = Optional.some(bmp);
			return r;
		}

		public static AdvancedBitmapResult lowResOriginal(IBitmap bmp) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.SloppyLowResOriginal;
			r.mBmp = Optional.some(bmp);
			return r;
		}

		public static AdvancedBitmapResult ok(IBitmap bmp) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.Ok;
			r.mBmp = Optional.some(bmp);
			return r;
		}

		private static AdvancedBitmapResult mismatch(IBitmap bmp, String local, String remote) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.SloppyRevisionMismatch;
			r.mBmp = Optional.some(bmp);
			return r;
		}

		private static AdvancedBitmapResult sloppy(IBitmap bmp, DSErr decErr) {
			return sloppy(bmp, DecErr.fromDataSource(decErr));
		}

		private static AdvancedBitmapResult sloppy(IBitmap bmp, DecErr decErr) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.SloppyDecErr;
			r.mDecErrs.add(decErr);
			r.mBmp = Optional.some(bmp);
			return r;
		}

		public static AdvancedBitmapResult cancelled() {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = BitmapResultState.Cancelled;
			return r;
		}

		public static AdvancedBitmapResult failed(DecErr decErr) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			// Errors matching InterruptedException or an IOErr of type Interrupt are reported as
			// Cancelled. Every other error is reported as Failed. The error is recorded either
			// way.
			r.mState = Lang.match(decErr, Lang.unmatched(o -> BitmapResultState.Failed),
					Lang.is(InterruptedException.class, err -> BitmapResultState.Cancelled),
					Lang.is(IOErr.class, IOErr.IOErrType.Interrupt,
							err -> BitmapResultState.Cancelled));
			r.mDecErrs.add(decErr);
			return r;
		}

		public static AdvancedBitmapResult failedDec(List<DecErr> decErr) {
			AdvancedBitmapResult r = new AdvancedBitmapResult();
			r.mState = Lang.match(decErr, Lang.unmatched(o -> BitmapResultState.Failed),
					Lang.is(InterruptedException.class, err -> BitmapResultState.Cancelled),
					Lang.is(IOErr.class, IOErr.IOErrType.Interrupt,
							err -> BitmapResultState.Cancelled));
			// The state is matched against the list as a whole, and all its errors are then
			// recorded.
			r.mDecErrs.addAll(decErr);
			return r;
		}

		public static AdvancedBitmapResult failed(DSErr decErr) {
			return failed(DecErr.fromDataSource(decErr));
		}

		public static AdvancedBitmapResult failedDS(List<DSErr> decErr) {
			return failedDec(DecErr.fromDataSource(decErr));
		}

		public BitmapResultState getState() {
			return mState;
		}

		public List<DecErr> getDecoderError() {
			// Callers get a read-only view, but later additions through makeSloppy go to a new
			// result and never show up here.
			return Collections.unmodifiableList(mDecErrs);
		}


	}


	int getCompressQuality() {
		return 95;
	}

	public static class PreparationFailedException extends Exception {
		public PreparationFailedException(Throwable cause) {
			super(cause);
		}
	}


	public interface LookAndFeelOptions {
		Scale getScale();

		/**
		 * Returns a change version of the {@link IBitmap} instances which have been rendered by a loader using this
		 * look and feel. For example some DTO has been changed, but the original media still maps to the {@link IBitmap}
		 * returned by an earlier version. This will invalidate all cached {@link IBitmap} including the rendered cache
		 * and all version states of the look and feel options of prior instances.
		 */
		int getVersion();

		/**
		 * Indicates if images are rendered/decoded at exactly the required dimension <b>without</b> bilinear
		 * filtered interpolation but with a nearest neighbor algorithm. If nothing matches, the next bigger one is
		 * picked and filtered.
		 */
		boolean isPreferPreRotate();

		/**
		 * Indicates if images are rendered at exactly the required dimension <b>with</b> bilinear filtered
		 * interpolation.
		 */
		boolean isPreferQuality();
	}

	/**
	 * Rasters into a target bitmap when all vector instructions, and source bitmaps are available. The result must
	 * have the same dimension as the target value but may have any format.
	 *
	 * @param <E> the type of the look and feel input required for the rastering
	 */
	public interface BitmapRasterizer<E extends LookAndFeelOptions> {
		/**
		 * Called when a new bitmap is required according to the given bitmap properties. It is guaranteed
		 * that only one task at a time is calling the createBitmap method. Therefore, implementation may be reentrant.
		 * See also {@link ThreadSafe}.
		 * <p>
		 * Must not return null, but should throw an {@link OutOfMemoryError}. However, due to the API design of some
		 * platforms, just a null return may cause a lethal killed process on an {@link java.lang.OutOfMemoryError}.
		 * <p>
		 * However, due to the fact that we may be not able to catch an {@link OutOfMemoryError} and it may be lethal
		 * to the entire VM, an OOM thrown by any library is not a critical hard error and should be handled as usual.
		 */
		IBitmap createBitmap(E options, IBitmap bitmapToRaster) throws OutOfMemoryError;
	}

	/**
	 * Loaders must be ThreadSafe because onPrepareCache may receive parallel calls and one loader
	 * instance serves every request.
	 */
	public interface BitmapLoader extends ThreadSafe {
		CacheUsage getCacheUsage();

		/**
		 * is guaranteed to be threadsafe, before this is called, {@link #onPrepareCache(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction)} is called
		 */
		AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> lnf, DataSourceTransaction transaction, Id id, @Nullable DataSourceTransaction cacheTransaction, @Nullable Path cacheParameter);

		/**
		 * is called before {@link #onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)} and offers the possibility to compute
		 * storage allocations in the cache or similar once.
		 * Should return a Path which describes the path in the cache, or null. The instance is immutable and may get
		 * parallel calls. When all executed, then {@link #onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)} gets called.
		 */
		@Nullable
		Path onPrepareCache(BitmapLookAndFeel<?> lnf, DataSourceTransaction transaction, Id id, DataSourceTransaction cacheTransaction) throws PreparationFailedException;
	}


}
