/*
 * Decodes single frames and stream metadata from one video file through an FFmpeg-backed media
 * wrapper, either synchronously through the static helpers or as a background job that getFrames
 * starts. The job opens the video once and reads its VideoInfo, storing it in a static per-DTO
 * cache. It reports that info to the callbacks, then walks the requested frame indices in order,
 * reusing the same open reader for every snapshot. Each bitmap is published through a chained
 * future, and cancelling that future stops the remaining frames. Frame positions are fractions of
 * the stream duration, converted to seconds before seeking, and every reader is destroyed in a
 * finally block once its caller is done.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.ImageFlip;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.ffmpeg.MediaFile;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoStream;
import com.brilaro.wdg.ffmpeg.impl.VideoData;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wdg.video.DTVideoLength;

import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.NotYetImplementedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Panic;
import std.Procedure;
import std.Result;
import std.datasource.AccessId;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The VideoCreatorQueue provides a mechanism to spawn several jobs for generating bitmaps and video information
 * from video files (strictly one file) in a background queue.
 */
public class VideoCreatorQueue<Settings extends Hashable> {
	/**
	 * Shared by every queue instance and keyed by the video DTO; decodeVideoInfo and getFrames
	 * fill it after a successful read, and getImageInfo consults it before opening the file.
	 */
	private static InfoCache<DTO, VideoInfo> sInfoCache = new InfoCache<>(100, Scalar.UnitTime.time(120, Scalar.UnitTime.SECONDS));

	/**
	 * This chained future is used for simply attach a callback or to cancel the full chain on demands, such as
	 * abortion of a job.
	 */
	public interface DecoderChainedFuture {
		void cancel();

		void onInfoCallback(Procedure<Result<VideoInfo,DecErr>> infoCallback);
		void onResultCallback(Procedure<Result<VideoFrame, DecErr>> callback);
	}

	/**
	 * Handle returned by getFrames; it gathers the job's futures and each frame's outcome, and
	 * delivers info and frame results to the registered callbacks. mLock guards the cancel flag,
	 * the future list and the stored info result.
	 */
	class MyDecoderChainedFuture implements DecoderChainedFuture {
		private final List<Future<?>> mFutures;
		/**
		 * Copy-on-write lists let callers add callbacks from their own threads while the worker
		 * thread iterates them.
		 */
		private final CopyOnWriteArrayList<Procedure<Result<VideoFrame,DecErr>>> mCallbacks;
		private final CopyOnWriteArrayList<Procedure<Result<VideoInfo,DecErr>>> mCallbacksInfo;
		private final Object mLock = new Object();
		/**
		 * Once set it stays set; the worker loop reads it before each frame, and trackFuture reads
		 * it so that futures added after cancel() are cancelled at once.
		 */
		private boolean mCancled;
		private AccessId mSource;
		private final DTO mVDO;
		private Result<VideoInfo, DecErr> mInfoResult;
		/**
		 * Together with mInfoResult this lets an info callback registered after the info was
		 * produced still receive it.
		 */
		private boolean mInfoResultFired;

		MyDecoderChainedFuture(AccessId source, DTO vdo) {
			mSource = source;
			mVDO = vdo;
			mCallbacks = new CopyOnWriteArrayList<>();
			mCallbacksInfo = new CopyOnWriteArrayList<>();
			mFutures = new ArrayList<>();
		}

		/**
		 * Runs under mLock, the same lock onInfoCallback takes, so a concurrently registered
		 * callback is either in the list before firing or sees the stored result afterwards, and
		 * receives the info exactly once.
		 */
		void fireInfoCallback(Result<VideoInfo, DecErr> res) {
			synchronized (mLock) {
				for (Procedure<Result<VideoInfo, DecErr>> p : mCallbacksInfo) {
					p.apply(res);
				}
				mInfoResultFired = true;
				mInfoResult = res;
			}

		}

		/**
		 * cancel(false) does not interrupt a task that is already running; it only prevents one
		 * that has not started.
		 */
		void trackFuture(Future<?> future) {
			synchronized (mLock) {
				mFutures.add(future);
				if (mCancled) {
					future.cancel(false);
				}
			}
		}

		/**
		 * Forwards the bitmap outcome to every frame callback and then destroys the given reader,
		 * whether decoding succeeded or failed.
		 */
		void attach(final BitmapSourceFFMPEG src, final VideoInfo info, final VideoFrameIndex frame, ListenableFuture<IBitmap> future) {
			future.addCallback(new FutureCallback<IBitmap>() {
				@Override
				public void onSuccess(IBitmap value) {
					// Each callback receives its own VideoFrame wrapper, but all of them share the
					// same bitmap instance.
					for (Procedure<Result<VideoFrame, DecErr>> p : mCallbacks) {
						p.apply(Result.ok(new VideoFrame(info, value, frame)));
					}

					done();
				}

				@Override
				public void onFailure(Throwable t) {
					for (Procedure<Result<VideoFrame, DecErr>> p : mCallbacks) {
						// DSErr.auto turns the throwable into a data-source error, which is then
						// mapped to a DecErr.
						p.apply(Result.err(DecErr.fromDataSource(DSErr.auto(t))));
					}
					done();
				}

				void done() {
					//when we are done with all our snapshots, we may destroy the reader
					src.destroy();
				}
			});
			synchronized (this) {
				if (mCancled) {
					future.cancel(false);
				}
			}
		}

		/**
		 * Used by getFrames for each frame: forwards the future's outcome to the frame callbacks
		 * and tracks the future so cancel() also reaches it.
		 */
		void attach(final VideoInfo info, final VideoFrameIndex frame, ListenableFuture<IBitmap> future) {
			future.addCallback(new FutureCallback<IBitmap>() {
				@Override
				public void onSuccess(IBitmap value) {
					for (Procedure<Result<VideoFrame, DecErr>> p : mCallbacks) {
						p.apply(Result.ok(new VideoFrame(info, value, frame)));
					}
				}

				@Override
				public void onFailure(Throwable t) {
					for (Procedure<Result<VideoFrame, DecErr>> p : mCallbacks) {
						p.apply(Result.err(DecErr.fromDataSource(DSErr.auto(t))));
					}
				}
			});
			// Tracking after the callbacks are added means an earlier cancel() is applied to this
			// future immediately.
			trackFuture(future);
		}


		@Override
		public void onInfoCallback(Procedure<Result<VideoInfo,DecErr>> infoCallback) {
			// The check and the add happen under one lock, so they are atomic with respect to
			// fireInfoCallback.
			synchronized (mLock) {
				if (mInfoResultFired) {
					infoCallback.apply(mInfoResult);
				} else {
					mCallbacksInfo.add(infoCallback);
				}
			}
		}

		@Override
		public void onResultCallback(Procedure<Result<VideoFrame, DecErr>> callback) {
			// Frame results are not stored, so a callback added here sees only frames delivered
			// after registration, unlike info callbacks, which are replayed.
			mCallbacks.add(callback);
		}

		@Override
		public void cancel() {
			// Running work is not interrupted; the worker sees mCancled and stops before starting
			// the next frame.
			synchronized (mLock) {
				mCancled = true;
				for (Future<?> f : mFutures) {
					f.cancel(false);
				}
			}
		}
	}

	/**
	 * Immutable pairing of the decoded bitmap with its index and the video info; the constructor
	 * is private, so only this queue creates instances.
	 */
	public static final class VideoFrame {
		private final IBitmap mFrame;
		private final VideoFrameIndex mIndex;
		private final VideoInfo mInfo;

		private VideoFrame(VideoInfo info, IBitmap frame, VideoFrameIndex idx) {
			mFrame = frame;
			mIndex = idx;
			mInfo = info;
		}

		public IBitmap getBuffer() {
			return mFrame;
		}

		public VideoFrameIndex getIndex() {
			return mIndex;
		}

		public VideoInfo getInfo() {
			return mInfo;
		}
	}

	/**
	 * A position within the video. toTime and getFraction handle only FRACTION, and the other
	 * types throw InternalError there.
	 */
	public static final class VideoFrameIndex {
		public enum IndexType {
			FRAME, TIME, FRACTION
		}

		private final IndexType mType;
		private final double mValue;

		public VideoFrameIndex(IndexType type, double value) {
			mType = type;
			mValue = value;
		}

		/**
		 * Accepts the closed range from 0 to 1, so 1 denotes the full duration.
		 */
		public static VideoFrameIndex fromFraction(double part) {
			if (part < 0 || part > 1) {
				throw new IllegalArgumentException("part is out of bounds");
			}
			return new VideoFrameIndex(IndexType.FRACTION, part);
		}

		/**
		 * Scales the total length by the fraction and keeps its unit, e.g. fraction 0.25 of 40
		 * seconds gives 10 seconds.
		 */
		public Scalar<Scalar.UnitTime> toTime(Scalar<Scalar.UnitTime> vdoTotalLength) {
			switch (mType) {
				case FRACTION:
					return Scalar.UnitTime.time(vdoTotalLength.doubleValue()*mValue, vdoTotalLength.getUnit());
				default:
					throw new InternalError();
			}
		}

		/**
		 * Returns the stored fraction for FRACTION indices and throws InternalError for any other
		 * type.
		 */
		public double getFraction(Scalar<Scalar.UnitTime> vdoTotalLength) {
			switch (mType) {
				case FRACTION:
					return mValue;
				default:
					throw new InternalError();
			}
		}


		/**
		 * Checked counterpart that signals a non-fraction index with IllegalStateException instead
		 * of InternalError.
		 */
		public double getFraction() throws IllegalStateException {
			if (mType!=IndexType.FRACTION) {
				throw new IllegalStateException("cannot return a fraction for index "+mType);
			}
			return mValue;
		}

		public IndexType getType() {
			return mType;
		}


		public double getValue() {
			return mValue;
		}



		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			VideoFrameIndex that = (VideoFrameIndex) o;

			// Double.compare treats NaN as equal to NaN and 0.0 as distinct from -0.0, which
			// matches the bit pattern hashed in hashCode.
			if (Double.compare(that.mValue, mValue) != 0) return false;
			return mType == that.mType;

		}

		@Override
		public int hashCode() {
			int result;
			long temp;
			result = mType.hashCode();
			temp = Double.doubleToLongBits(mValue);
			// Folds the 64-bit pattern into an int by xoring its high and low halves.
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			return result;
		}
	}

	/**
	 * Reader for one video that opens the file lazily on the first open or getImageInfo call. Per
	 * frame it expects reset or construction, then prepare, then open; destroy releases the media
	 * file, and every later call throws IllegalStateException.
	 */
	private static class BitmapSourceFFMPEG {
		private boolean mDestroyed;
		private final AccessId mSource;
		private final DTO mVDO;
		private VideoFrameIndex mFrame;

		private VideoInfo mInfo;
		private MediaFile mVideoData;
		private VideoStream mVideoStream;
		private boolean mPrepareComplete;
		private Scale mScale;

		BitmapSourceFFMPEG(AccessId source, DTO vdo, VideoFrameIndex frame) {
			mSource = source;
			mVDO = vdo;
			mFrame = frame;
		}

		/**
		 * Clears the scale, so open fails until prepare supplies one again.
		 */
		void reset(VideoFrameIndex idx) {
			mPrepareComplete = false;
			mFrame = idx;
			mScale = null;
		}

		/**
		 * Precondition: prepare has set mScale, since open applies it to the video size; any
		 * failure comes back as a DecodingException.
		 */
		public IBitmap open(IGraphics g) throws DecodingException {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mVideoData == null) {
				ensureOpenVideo();
			}
			try {
				// For 90 or 270 degree rotations the stored width and height swap to give the
				// displayed size, e.g. a 1920x1080 stream rotated 90 displays as 1080x1920, and
				// the scale is applied to that displayed size.
				int videoRotationWidth = mVideoStream.getRotation() % 180 == 0 ? mVideoStream.getWidth() : mVideoStream.getHeight();
				int videoRotationHeight = mVideoStream.getRotation() % 180 == 0 ? mVideoStream.getHeight() : mVideoStream.getWidth();
				Dimension videoDim = new Dimension(videoRotationWidth, videoRotationHeight);
				Dimension destDim = mScale.apply(videoDim);

				// The buffer is allocated in stored orientation by swapping the scaled display
				// size back, e.g. a display target of 540x960 on a 90-degree stream yields a
				// 960x540 buffer.
				IBitmap buffer = g.createBitmap(mVideoStream.getRotation() % 180 == 0 ? destDim.getWidth() : destDim.getHeight(), mVideoStream.getRotation() % 180 == 0 ?
								destDim.getHeight() : destDim.getWidth());
				// Converts the index into seconds of the stream duration; this value is the seek
				// position passed to makeSnapshot.
				Scalar<Scalar.UnitTime> second = mFrame.toTime(Scalar.UnitTime.time(mVideoStream.getDuration(), Scalar.UnitTime.SECONDS));

				if (mVideoData.makeSnapshot(mVideoStream, second.floatValue(), buffer)) {
					if (mVideoStream.getRotation() == 0) {
						return buffer;
					}
					// Rotates by the complement of the stream rotation, e.g. 90 becomes 270, then
					// frees the intermediate buffer.
					IBitmap rotated = UtilBitmap.rotateBitmap(buffer, 360 - mVideoStream.getRotation());
					buffer.destroy();
					return rotated;
				} else {
					// The buffer is released before throwing, so a failed snapshot leaves nothing
					// allocated.
					buffer.destroy();
					throw new DecodingException("failed to decode frame at " + second);
				}
			} catch (Exception e) {
				// Also rewraps the DecodingException thrown just above, so callers receive it as
				// the cause.
				throw new DecodingException(e);
			}
		}

		/**
		 * Looks in the instance field first, then the static cache, and opens the file only on a
		 * double miss; it does not write to the static cache itself, its callers do.
		 */
		public VideoInfo getImageInfo() throws DecodingException {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mInfo != null) {
				return mInfo;
			}
			mInfo = sInfoCache.get(mVDO);
			if (mInfo != null) {
				return mInfo;
			}
			if (mVideoData == null) {
				ensureOpenVideo();
			}

			// The dimension is in stored orientation; rotation travels separately in the
			// ImageOrientation.
			Dimension dim = new Dimension(mVideoStream.getWidth(), mVideoStream.getHeight());
			String codec = mVideoStream.getCodecName();
			float frameRate = mVideoStream.getFrameRate();
			int index = mVideoStream.getIndex();
			long numberOfFrames = mVideoStream.getNumberOfFrames();
			Scalar<Scalar.UnitTime> duration = Scalar.UnitTime.time(mVideoStream.getDuration(), Scalar.UnitTime.SECONDS);
			ImageOrientation imgRot = ImageOrientation.fromDegree(mVideoStream.getRotation(), ImageFlip.None);
			mInfo = new VideoInfo(dim, imgRot, frameRate, duration, numberOfFrames, codec, index);
			return mInfo;
		}

		/**
		 * A null scale means no scaling and a null index keeps the current frame; it throws once
		 * prepareComplete has been called, until reset runs.
		 */
		public void prepare(Scale destinationSize, VideoFrameIndex idx) throws DecodingException {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mPrepareComplete) {
				throw new IllegalStateException("already prepared");
			}
			mScale = destinationSize;
			if (mScale == null) {
				mScale = Scale.none();
			}
			if (idx != null) {
				mFrame = idx;
			}
		}

		public void prepare(Scale destinationSize) throws DecodingException {
			prepare(destinationSize, null);
		}

		/**
		 * Marks the reader as prepared, after which prepare throws until reset is called.
		 */
		void prepareComplete() {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			mPrepareComplete = true;
		}

		/**
		 * Idempotent once a stream is open; the file is resolved to a local copy through the
		 * DataSourcePool, and a source that is not a pool throws.
		 */
		private void ensureOpenVideo() {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mVideoStream != null) {
				return;
			}
			try {
				File videoFile;
				if (mSource instanceof DataSourcePool) {
					videoFile = DS.provideLocalFile((DataSourcePool) mSource, mVDO.get(DTId.class).get());
					if (videoFile == null) {
						throw new DecodingException("Unable to get file for " + mVDO.get(DTId.class).get());
					}
					Result<File, DSErr> localRes  = Result.ok(videoFile);
					if (localRes.hasErr()) {
						throw new DecodingException("Unable to get file", localRes.getErr().asException());
					} else {
						videoFile = localRes.get();
					}
				} else {
					throw new NotYetImplementedException("Nasty case - need a global DS cache...");
				}

				mVideoData = new VideoData(MediaFileFactory.createSeekableFileInput(videoFile));
				if (!mVideoData.readStreamInfo()) {
					throw new DecodingException("Unable to read stream-infos from " + mVDO);
				}
				// The null stream is checked after the try block, so that error is not wrapped a
				// second time.
				mVideoStream = mVideoData.getBestVideoStream();
			} catch (Exception e) {
				throw new DecodingException(e);
			}
			if (mVideoStream == null) {
				throw new DecodingException("the video has no useable videostream: " + mVDO);
			}
		}

		/**
		 * Idempotent; it releases the native media file, and the destroyed flag blocks any further
		 * use.
		 */
		void destroy() {
			if (mDestroyed) {
				return;
			}
			mDestroyed = true;
			if (mVideoData != null) {
				mVideoData.destroy();
				mVideoData = null;
			}
			mVideoStream = null;
		}
	}


	/**
	 * Convenience overload that also refreshes the DTVideoLength cache.
	 */
	public static Result<VideoInfo, DecErr> decodeVideoInfo(AccessId source, DTO vdo) {
		return decodeVideoInfo(source, vdo, true);
	}

	/**
	 * A null argument is thrown as an error rather than returned. Any throwable, including one
	 * from the cache update, becomes an err through DecErr.mapThrowable, and the reader is always
	 * destroyed.
	 */
	public static Result<VideoInfo, DecErr> decodeVideoInfo(AccessId source, DTO vdo, boolean updateDTLengthCache) {
		if (vdo == null || source == null) {
			throw new IllegalArgumentException("Bad argument");
		}
		BitmapSourceFFMPEG creator = new BitmapSourceFFMPEG(source, vdo, VideoFrameIndex.fromFraction(0));
		try {
			VideoInfo inf = creator.getImageInfo();
			sInfoCache.add(vdo, inf);
			if (updateDTLengthCache) {
				// Passes the length in milliseconds and the rotated size, i.e. display
				// orientation.
				DTVideoLength.updateCache(vdo, inf.getLength().getAs(Scalar.UnitTime.MILLISECONDS).longValue(), inf.getRotatedSize().getWidth(), inf.getRotatedSize().getHeight());
			}
			return Result.ok(inf);
		} catch (Throwable e) {
			return Result.err(DecErr.mapThrowable(e));
		} finally {
			creator.destroy();
		}
	}

	/**
	 * Pool-based variant that bypasses the static info cache; a null id returns a Corrupted error.
	 * A pool without a cache makes the constructor panic, which happens outside the try block.
	 */
	public static Result<VideoInfo, DecErr> decodeVideoInfo(DataSourcePool pool, @Nullable Id id) {
		if(id == null)
			return Result.err(new DecErr(DecErrType.Corrupted,"null id"));

		DataSourceVideoWithCache dsVideo = new DataSourceVideoWithCache(id, pool);
		try {
			return dsVideo.decodeVideoInfo();
		} finally {
			dsVideo.destroy();
		}

	}

	/**
	 * Reads the shared cache without opening the file.
	 */
	static VideoInfo getVideoInfoFromCache(DTO vdo) {
		return sInfoCache.get(vdo);
	}

	/**
	 * Synchronous single-frame decode: a null graphics, index or size defaults to the shared Skia
	 * instance, the video start and no scaling. Every failure is returned as an err, and the
	 * reader is destroyed afterwards.
	 */
	public static Result<IBitmap, DecErr> decodeVDO(IGraphics g, AccessId source, DTO vdo, VideoFrameIndex idx, Scale size) {
		if (g == null) {
			g = SkiaGraphics.getInstance();
		}
		if (idx == null) {
			idx = VideoFrameIndex.fromFraction(0);
		}
		if (size == null) {
			size = Scale.none();
		}
		if (vdo == null) {
			throw new IllegalArgumentException("vdo = null");
		}
		BitmapSourceFFMPEG creator = new BitmapSourceFFMPEG(source, vdo, idx);
		try {
			// Follows the reader's lifecycle, because open needs the scale that prepare sets.
			creator.prepare(size);
			creator.prepareComplete();
			return Result.ok(creator.open(g));
		} catch (Throwable e) {
			return Result.err(DecErr.fromDataSource(DSErr.auto(e)));
		} finally {
			creator.destroy();
		}
	}

	private final IGraphics mContext;
	public VideoCreatorQueue(IGraphics context) {
		mContext = context;
	}

	/**
	 * Spreads frames evenly as i/n for i from 0 to n-1, e.g. n=4 gives 0, 0.25, 0.5 and 0.75, so
	 * the end of the video is never sampled. n=0 yields an empty list and the job reads only the
	 * info; the float cast avoids integer division to 0.
	 */
	public DecoderChainedFuture getFrames(AccessId source, DTO video, int numberOfFrames, Scale size) {
		ArrayList<VideoFrameIndex> idc = new ArrayList<>(numberOfFrames);
		for (int i = 0; i < numberOfFrames; i++) {
			idc.add(VideoFrameIndex.fromFraction(((float) i)/numberOfFrames));
		}
		return getFrames(source, video, idc, size);
	}

	/**
	 * Overridable executor hook; by default it submits the task to the GCD queue named videoJob.
	 */
	protected <T> ListenableFuture<T> async(Callable<T> run) {
		return GCD.submit("videoJob",run);
	}

	public DecoderChainedFuture getFrames(final AccessId source, final DTO video, final List<VideoFrameIndex> idc, final Scale size) {
		return getFrames(source, video, idc, size, null, null);
	}

	/**
	 * The direct callbacks run on the worker thread before the chained ones. frameCallback
	 * receives only successful frames, while failures reach only callbacks registered on the
	 * returned future.
	 */
	public DecoderChainedFuture getFrames(final AccessId source, final DTO vdo, final List<VideoFrameIndex> idc, final Scale size, final Procedure<Result<VideoInfo,DecErr>> infoCallback, final Procedure<Result<VideoFrame, DecErr>> frameCallback) {
		final MyDecoderChainedFuture result = new MyDecoderChainedFuture(source, vdo);

		final ListenableFuture<None> mr = async(new Callable<None>() { //executed in a thread
			@Override
			public None call() throws Exception {

				// A single reader serves every frame, so the file is opened once per job.
				final BitmapSourceFFMPEG creator = new BitmapSourceFFMPEG(source, vdo, VideoFrameIndex.fromFraction(0));
				try {
					VideoInfo vinfo;
					Result<VideoInfo, DecErr> res;
					try {
						vinfo = creator.getImageInfo();
						res = Result.ok(vinfo);
						// The cache is updated only when the info read succeeds.
						sInfoCache.add(vdo, vinfo);
					} catch (Throwable e) {
						res = Result.err(DecErr.fromDataSource(DSErr.auto(e)));
						vinfo = null;
					}


					if(infoCallback != null) {
						try {
							// Exceptions from user callbacks are logged so the job continues.
							infoCallback.apply(res);
						} catch (Throwable e) {
							LoggerFactory.getLogger(VideoCreatorQueue.this.getClass()).error("failed to invoke callbacks", e);
						}
					}

					try {
						result.fireInfoCallback(res);
					} catch (Throwable e) {
						LoggerFactory.getLogger(VideoCreatorQueue.this.getClass()).error("failed to invoke callbacks", e);
					}

					// When the info read fails, no frames are decoded; callers see only the info
					// error.
					if(res.hasErr()) {
						return None.NIL;
					}

					for (int i = 0; i < idc.size(); i++) {
						// Cancellation is checked only between frames, so a frame already decoding
						// still completes.
						synchronized (result.mLock) {
							if (result.mCancled) {
								break;
							}
						}
						//prepare the work
						final VideoFrameIndex current = idc.get(i);
						// reset clears the previous frame's scale and prepared state, and prepare
						// then sets the scale and index for this frame.
						creator.reset(current);

						final SettableFuture<IBitmap> jobResult = SettableFuture.create();
						try {
							creator.prepare(size, current);

							// Decoding runs synchronously on the worker thread, so jobResult is
							// already complete when it is attached.
							IBitmap f = creator.open(getGraphics());
							if(frameCallback != null) {
								frameCallback.apply(Result.ok(new VideoFrame(vinfo, f, current)));
							}
							jobResult.set(f);

						} catch (Throwable e) {
							jobResult.setException(e);
						}
						// vinfo is non-null here because the error path returned earlier.
						result.attach(vinfo, current, jobResult);

					}
				} finally {
					// Runs on normal completion, on cancellation and on any exception, so the
					// media file is always released.
					creator.destroy();
				}
				return None.NIL;
			}
		});
		mr.addCallback(new ExceptionCallback());
		// Tracking the outer job lets cancel() stop it if it has not started yet.
		result.trackFuture(mr);
		return result;
	}

	/**
	 * Subclasses can override this; every frame bitmap is created on the returned context.
	 */
	protected IGraphics getGraphics() {
		return mContext;
	}

	public void destroy() {

	}

	protected IBitmap loadBitmapFromCache(String key) {
		return null;
	}

	protected void saveBitmapToCache(String key, IBitmap b) {

	}

	/**
	 * Opens a video by pool id and requires the pool to provide a cache. Unreadable stream info is
	 * returned as a Result error, while exceptions from file access are thrown as
	 * DecodingException.
	 */
	private static class DataSourceVideoWithCache {

		private boolean mDestroyed;
		private final Id mId;
		private final DataSourcePool mPool;
		private final DataSource mCache;

		private MediaFile mVideoData;
		private VideoStream mVideoStream;
		private boolean mPrepareComplete;
		private Scale mScale;

		public DataSourceVideoWithCache(Id id, DataSourcePool pool) {
			mId = id;
			mPool = pool;
			if (pool.getCache().isPresent()) {
				mCache = pool.getCache().get();
			} else {
				throw new Panic("only works if pool provides a cache");
			}
		}

		/**
		 * Returns UnsupportedFormat when the stream info can't be read or no video stream exists,
		 * and throws on exceptions.
		 */
		private Result<None, DecErr> ensureOpenVideo() {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mVideoStream != null) {
				return Result.none();
			}

			try {
				File videoFile = DS.provideLocalFile(mPool, mId);
				mVideoData = new VideoData(MediaFileFactory.createSeekableFileInput(videoFile));
				if (!mVideoData.readStreamInfo()) {
					return Result.err(new DecErr(DecErrType.UnsupportedFormat,"Unable to read stream-infos from " + mId));
				}
				mVideoStream = mVideoData.getBestVideoStream();
			} catch (Exception e) {
				throw new DecodingException(e);
			}
			if (mVideoStream == null) {
				return Result.err(new DecErr(DecErrType.UnsupportedFormat , "the video has no useable videostream: " + mId));
			}
			return Result.none();
		}

		/**
		 * Recomputes the info on every call without consulting any cache; the dimensions are in
		 * stored orientation.
		 */
		public Result<VideoInfo, DecErr> decodeVideoInfo() {
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mVideoData == null) {
				Result<None, DecErr> res = ensureOpenVideo();
				if (res.hasErr()) {
					return Result.castErr(res);
				}
			}

			Dimension dim = new Dimension(mVideoStream.getWidth(), mVideoStream.getHeight());
			String codec = mVideoStream.getCodecName();
			float frameRate = mVideoStream.getFrameRate();
			int index = mVideoStream.getIndex();
			long numberOfFrames = mVideoStream.getNumberOfFrames();
			Scalar<Scalar.UnitTime> duration = Scalar.UnitTime.time(mVideoStream.getDuration(), Scalar.UnitTime.SECONDS);
			ImageOrientation imgRot = ImageOrientation.fromDegree(mVideoStream.getRotation(), ImageFlip.None);
			VideoInfo inf = new VideoInfo(dim, imgRot, frameRate, duration, numberOfFrames, codec, index);
			return Result.ok(inf);
		}

		/**
		 * Decodes the frame at the given index, scaled and rotated into its display orientation.
		 */
		public Result<IBitmap, DecErr> decodeFrame(IGraphics g, VideoFrameIndex idx) {
			// Re-reads the video info on each call to obtain the rotated size and orientation.
			if (mDestroyed) {
				throw new IllegalStateException("already destroyed");
			}
			if (mVideoData == null) {
				Result<None, DecErr> res = ensureOpenVideo();
				if (res.hasErr()) {
					return Result.castErr(res);
				}
			}

			Result<VideoInfo, DecErr> resInfo = decodeVideoInfo();
			if(resInfo.hasErr()) {
				return Result.castErr(resInfo);
			}
			VideoInfo info = resInfo.get();



			try {
				// The buffer is sized to the stored frame, so the snapshot is decoded unscaled.
				IBitmap buffer = g.createBitmap(mVideoStream.getWidth(), mVideoStream.getHeight());
				Scalar<Scalar.UnitTime> second = idx.toTime(Scalar.UnitTime.time(mVideoStream.getDuration(), Scalar.UnitTime.SECONDS));

				if (mVideoData.makeSnapshot(mVideoStream, second.floatValue(), buffer)) {
					//make snapshot returns bitmaps always with their top-left origin as really (e.g. no more stored rotations)


					Dimension resultSize = mScale.apply(info.getRotatedSize());
					resultSize = mScale.apply(info.getRotatedSize());
					Dimension sizeBeforeRotation = info.getOrientation().rotate(resultSize); //Unrotate the size (the client gives the desired target size!)
					// Per-axis scale factors from buffer size to target size, e.g. a target 960
					// wide over a 1920-wide buffer gives sx = 0.5.
					float sx = (float)sizeBeforeRotation.getWidth()/buffer.getWidth();
					float sy = (float)sizeBeforeRotation.getHeight()/buffer.getHeight();


					// A single matrix both scales and rotates, so one copy produces the final
					// bitmap.
					IMatrix m = g.createMatrix();
					m.preScale(sx, sy);
					m.preRotate(info.getOrientation().getDegree());

					IBitmap result = UtilBitmap.createBitmap(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), m, true);
					// createBitmap can return the source itself, so the buffer is destroyed only
					// when a new bitmap was produced.
					if(result == buffer) {
						return Result.ok(buffer);
					} else {
						buffer.destroy();
						return Result.ok(result);
					}

				} else {
					buffer.destroy();
					throw new DecodingException("failed to decode frame at " + second);
				}
			} catch (Exception e) {
				throw new DecodingException(e);
			}
		}

		/**
		 * Idempotent; it releases the media file and clears the stream.
		 */
		public void destroy() {
			if (mDestroyed) {
				return;
			}
			mDestroyed = true;
			if (mVideoData != null) {
				mVideoData.destroy();
				mVideoData = null;
			}
			mVideoStream = null;
		}
	}

}
