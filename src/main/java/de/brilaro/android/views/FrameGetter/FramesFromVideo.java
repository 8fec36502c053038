/*
 * Supplies the frames of a slideshow taken from one video, for a view that asks for them by index
 * and pixel size. Frames are decoded from the video at a few fixed positions. Each decode is
 * written as a JPEG into a data-source cache, keyed by the video id, the frame index and a size
 * rounded up to 256 pixels, so later requests read it back instead of decoding again. When the
 * video has no readable local file, the class reports one frame and draws the not-loading bitmap
 * instead. Decoded bitmaps are kept per index, and callers always receive a copy.
 */
package de.brilaro.android.views.FrameGetter;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.bitmap.VideoCreatorQueue.VideoFrameIndex;
import com.brilaro.wdg.bitmap.VideoFrameDTO;

import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class FramesFromVideo implements ViewSlideShow.FrameGetter
{
	/**
	 * Cache sizes are rounded up to a multiple of this, so nearby view sizes share one cached
	 * JPEG.
	 */
	private static final int		VideoFrameSizeGranularity		= 256;
	/**
	 * Holds one entry per element of mFrameIndices; an entry is null until decoded, or after a
	 * decode fails.
	 */
	AndroidBitmap[]					mFrames;
	/**
	 * Once an entry is set, getFrame(int, ...) stops retrying that index, even if the requested
	 * size changes.
	 */
	boolean[]						mDecodingErrors;
	int								mFrameDuration;
	VideoFrameIndex[]				mFrameIndices;
	DataSourcePool					mAccess;
	Id								mVideo;
	IPaint							mBitmapPaint;
	AndroidBitmap					mNotLoadingBitmap;
	EnumSet<Gravity>				mScaleGravity;
	/**
	 * Set when the DTO has no existing local file; every frame is then drawn from
	 * mNotLoadingBitmap.
	 */
	boolean							mReturnPlaceHolder;
	DTO								mVideoDTO;
	DataSourceCache			mDSChache;

	/**
	 * If present this dto will be used always instead of doing a DS lookup which implicitly loads the remote
	 * information. This is useful in an offline scenario, where the lookup etc. will not succeed and hence leads to a
	 * placeholder.
	 */
	public FramesFromVideo(DataSourcePool access, Id video, DTO videoDTO, int frameDuration,
			VideoFrameIndex[] frameIndices, AndroidBitmap notLoadingBitmap) throws Err.ErrException
	{
		mVideo = video;
		mFrameDuration = frameDuration;
		mFrameIndices = frameIndices;
		this.mAccess = access;
		this.mVideoDTO = videoDTO;
		mBitmapPaint = AndroidGraphics.getInstance().createPaint();
		mBitmapPaint.setFilterBitmap(true);
		mNotLoadingBitmap = notLoadingBitmap;
		mScaleGravity = EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
		// Must run after mAccess and mVideoDTO are assigned, because it reads both and may replace
		// mAccess.
		setupNonLocalSourceIfNeeded();
		mFrames = new AndroidBitmap[frameIndices.length];
		mDecodingErrors = new boolean[frameIndices.length];
	}

	public FramesFromVideo(DataSourcePool access, Id video, int frameDuration, VideoFrameIndex[] frameIndices,
			AndroidBitmap notLoadingBitmap) throws Err.ErrException
	{
		mVideo = video;
		mFrameDuration = frameDuration;
		mFrameIndices = frameIndices;
		this.mAccess = access;
		mBitmapPaint = AndroidGraphics.getInstance().createPaint();
		mBitmapPaint.setFilterBitmap(true);
		mNotLoadingBitmap = notLoadingBitmap;
		mScaleGravity = EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);

		// Unlike the other constructor, this one needs the lookup to succeed, and it throws the
		// lookup error otherwise.
		Result<DTO, DSErr> dto = DS.get(access, mVideo);
		if (dto.hasErr())
		{
			throw dto.getErr().asException();
		}
		mVideoDTO = dto.get();

		setupNonLocalSourceIfNeeded();
		mFrames = new AndroidBitmap[frameIndices.length];
		mDecodingErrors = new boolean[frameIndices.length];
	}

	/**
	 * Checks if the dto describes something which is remote only. In that case, we must return a placeholder for
	 * offline functionality.
	 */
	void setupNonLocalSourceIfNeeded()
	{
		// A lookup error, a null file or a missing file each count as remote only.
		Result<File, DSErr> file = mVideoDTO.get(DTLocalFile.class);
		if (file.hasErr() || file.get() == null || file.get().exists() == false)
		{
			mReturnPlaceHolder = true;
		}

		// Without a cache on the pool, a merged pool is created and given the VFS cache, so
		// mDSChache below always has one to wrap.
		if (!mAccess.getCache().isPresent())
		{
			mAccess = DataSourcePool.merge(mAccess);
			mAccess.setCache(VFS.getCache());
		}
		mDSChache = new DataSourceCache(mAccess.getCache().get());
	}

	@Override
	public int getNumberOfFrames()
	{
		// Placeholder mode exposes a single frame even though mFrameIndices may hold several.
		return mReturnPlaceHolder ? 1 : mFrameIndices.length;
	}

	/**
	 * Decodes the frame at idx directly from the video, scaled to cover a square of the rounded
	 * size. It stores the result as JPEG at quality 90 under the DTO's revision, and returns the
	 * decoded bitmap, not a re-read of the JPEG.
	 */
	Result<AndroidBitmap, DSErr> populateCache(DataSourceCache.CachedElement cache, VideoFrameIndex idx,
			int videoFrameSizeExact)
	{
		final Result<IBitmap, DecErr> bmp = VideoCreatorQueue
				.decodeVDO(AndroidGraphics.getInstance(), mAccess, mVideoDTO, idx,
						Scale.scaleToFitOutside(videoFrameSizeExact, videoFrameSizeExact));
		if (bmp.hasErr())
		{
			return Result.err(DSErr.auto(bmp.getErr().asException()));
		}
		Result<AndroidBitmap, DSErr> wrError = cache.write(mVideoDTO.get(DTRevision.class).get(),
				(OutputStream out) -> {
					bmp.get().getGraphics().encodeStream(bmp.get(), out, IGraphics.IImageFormat.JPEG, 90);
					return Result.ok((AndroidBitmap) bmp.get());
				});

		return wrError;
	}

	public Result<AndroidBitmap, DSErr> getFrame(final DataSourcePool pool, DTO dto, VideoFrameIndex idx, int width,
			int height)

	{
		// Rounds the larger side up to the granularity: 300x200 gives (300+255)/256*256 = 512, and
		// 256x100 stays 256.
		final int videoFrameSizeExact = (Math.max(width, height) + (VideoFrameSizeGranularity - 1))
				/ VideoFrameSizeGranularity * VideoFrameSizeGranularity;
		// The key uses idx.hashCode(), so equal indices must hash equally to hit the same entry.
		DataSourceCache.CachedElement cached = mDSChache.getFrame(dto.get(DTId.class).get(), idx.hashCode(),
				videoFrameSizeExact);

		Result<Boolean, DSErr> exists = cached.exists();
		boolean valid = true;
		if (exists.get())
		{
			// A cached entry is used only when its stored revision equals the DTO's current
			// revision; otherwise it is rebuilt.
			valid = cached.getRevision().get().equals(dto.get(DTRevision.class).get());
		}
		Result<AndroidBitmap, DSErr> wrBmp;
		if (exists.get() && valid)
		{
			// just use the scaled version
			wrBmp = cached.read((InputStream in) -> {
				// Reads the cached JPEG back, scaled to cover the requested width and height
				// rather than the rounded square.
				final ImageDecoderOptions options = new ImageDecoderOptions();
				options.setScale(Scale.scaleToFitOutside(width, height));
				Result<IBitmap, DecErr> decoded = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), in,
						options);
				if (decoded.hasErr())
				{
					return Result.err(DSErr.auto(decoded.getErr().asException()));
				}

				return Result.ok((AndroidBitmap) decoded.get());
			});
		}
		else
		{
			wrBmp = populateCache(cached, idx, videoFrameSizeExact);
			if (wrBmp.hasErr())
			{
				return wrBmp;
			}
		}

		AndroidBitmap src = wrBmp.get();
		// Both paths end here for the final centred, proportional scale. The source is destroyed
		// only when the scale produced a new bitmap, so the returned bitmap is never a destroyed
		// one.
		AndroidBitmap scaled = (AndroidBitmap) UtilBitmap.scaleBitmapProportionally(
				src, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL),
				Scale.scaleToFitOutside(width, height));
		if (scaled != src)
		{
			src.destroy();
		}
		return Result.ok(scaled);
	}

	/**
	 * Rebuilds all frames for the given size.
	 * 
	 * @return always true
	 */
	protected boolean buildFrames(int targetWidth, int targetHeight)
	{
		// Releases the previous bitmaps before the array is replaced.
		if (mFrames != null)
		{
			for (int i = 0; i < mFrames.length; i++)
			{
				if (mFrames[i] != null)
				{
					mFrames[i].destroy();
				}
			}
		}

		mFrames = new AndroidBitmap[mFrameIndices.length];
		for (int i = 0; i < mFrames.length; i++)
		{
			// A failure leaves only this index null; the loop goes on with the remaining frames.
			try
			{
				mFrames[i] = getFrame(mAccess, mVideoDTO, mFrameIndices[i], targetWidth, targetHeight)
						.get();
			}
			catch (Exception e)
			{
				/*
				 * In the case that we cannot decode a frame, this does not mean that we cannot decode any other frames
				 * or that we cannot open the video stream.Hence log but don't fail deeper than this for this case.
				 */

				e.printStackTrace();

				mFrames[i] = null;
			}
		}

		return true;
	}

	@Override
	public ViewSlideShow.FrameGetter.Frame getFrame(int i, boolean gimmiDescriptorOnly, int scaledWidth,
			int scaledHeight)
	{
		// catch invalid sizes
		scaledHeight = Math.max(10, scaledHeight);
		scaledWidth = Math.max(10, scaledWidth);
		ViewSlideShow.FrameGetter.Frame f = new ViewSlideShow.FrameGetter.Frame();
		f.duration = mFrameDuration;
		f.index = i;
		// The descriptor is built even for descriptor-only calls, so i must be a valid index into
		// mFrameIndices.
		f.descriptor = VideoFrameDTO.create(mVideoDTO, mFrameIndices[i]);

		if (gimmiDescriptorOnly)
		{
			return f;
		}

		if (mReturnPlaceHolder)
		{
			// Draws a fresh canvas of the requested size with the not-loading icon fitted inside
			// it and centred.
			f.bitmap = AndroidBitmap.create(scaledWidth, scaledHeight);
			UtilBitmap.scaleBitmap(mNotLoadingBitmap, mScaleGravity, Scale.scaleToFitInside(scaledWidth, scaledHeight),
					f.bitmap, mScaleGravity, mBitmapPaint);

		}
		else
		{
			AndroidBitmap bmp = mFrames[i];

			// Decodes again when nothing is held or when the held bitmap's size differs from the
			// request, unless this index has already failed.
			if ((bmp == null || (bmp.getWidth() != scaledWidth || bmp.getHeight() != scaledHeight))
					&& !mDecodingErrors[i])
			{
				try
				{
					mFrames[i] = getFrame(mAccess, mVideoDTO, mFrameIndices[i], scaledWidth,
							scaledHeight).get();

					bmp = mFrames[i];
				}
				catch (Throwable t)
				{
					mFrames[i] = null;
					// Marks the index as failed so later calls return a null bitmap without
					// decoding again.
					mDecodingErrors[i] = true;
					bmp = null;
				}
			}
			// Hands out a copy, so the caller may destroy it without touching the bitmap held in
			// mFrames.
			f.bitmap = bmp != null ? (AndroidBitmap) UtilBitmap.copy(bmp) : null;

		}

		return f;
	}

}
