/*
 * Shows a video as a small slideshow tile. It has a selection mark in the top right corner, and a
 * bottom bar that shows either the running time or the file name. setVideo starts a background
 * task that installs a FramesFromVideo with three frames and then works out the duration. It takes
 * the duration from a cached length DTO when that DTO's revision matches, and otherwise decodes
 * the video info. A second handler formats the result, and it posts every view change to the UI
 * thread. All background work locks mVideoInfo and compares the volatile mVideo with the requested
 * id, so results for a video that was replaced in the meantime are dropped.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.bitmap.VideoCreatorQueue.VideoFrameIndex;
import com.brilaro.wdg.bitmap.VideoCreatorQueue.VideoFrameIndex.IndexType;
import com.brilaro.wdg.video.DTVideoLength;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.FrameGetter.FramesFromVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.wdg.android.AndroidBitmap;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

public class ViewVideo extends ViewSlideShow
{

	public ViewVideo(Context context, ListeningExecutorService viewVideoExecutor)
	{
		super(context);


		// This bitmap is static, so it is decoded once and shared by all instances.
		if (mVideoNotLoading == null)
		{
			mVideoNotLoading = AndroidBitmap.decodeResource(context, R.drawable.ic_movie_white_48dp);
		}


		mViewVideoExecutor = viewVideoExecutor;

		this.setLoadingDrawable(context.getResources().getDrawable(R.drawable.rotating_progress_ring));

		mVideoInfo = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.video_info, null);
		mVideoInfoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mVideoInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		this.addView(mVideoInfo, mVideoInfoLayoutParams);
		mViewDuration = (TextView) mVideoInfo.findViewById(R.id.video_duration);
		mViewDuration.setVisibility(View.INVISIBLE);
		mViewFilename = new TextView(context);
		mViewFilename.setSingleLine(true);
		mViewFilename.setVisibility(View.INVISIBLE);
		mViewFilename.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams layoutparams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the file name below the image and at the bottom; it shows only when no duration
		// could be found.
		layoutparams.addRule(RelativeLayout.BELOW, mImageView.getId());
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(mViewFilename, layoutparams);
		// Serves as the placeholder passed to FramesFromVideo; setVideoIcon can replace it before
		// setVideo is called.
		mVideoIcon = mVideoNotLoading;

		if (mBitmapSelection == null)
		{
			mBitmapSelection = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_selection);
		}
		mSelectionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSelectionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mSelectionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		mSelectionView = new ImageView(getContext());

		this.addView(mSelectionView, mSelectionLayoutParams);

		setBackgroundColor(0xFFD1D1D1);

	}

	public void setVideoIcon(Bitmap theBitmap)
	{
		mVideoIcon = AndroidBitmap.wrap(theBitmap);

	}

	@Override
	public void setSelected(boolean selected)
	{
		// Returning early when nothing changes stops the selection animation from being reset for
		// nothing.
		if (selected == this.isSelected())
		{
			return;
		}

		super.setSelected(selected);

		mSelectionView.setVisibility(selected ? View.VISIBLE : View.GONE);
		mSelectionView.setImageBitmap(mBitmapSelection);

		// Clearing the animation lets the next onMeasure build a fresh one for the new state.
		mSelectAnim = null;
		mImageView.setAnimation(mSelectAnim);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A zero width spec is replaced by the height spec, so the view is measured with the
		// height spec in both directions.
		super.onMeasure(widthMeasureSpec == 0 ? heightMeasureSpec : widthMeasureSpec, heightMeasureSpec);

		// Takes a fifth of the shorter side, capped at the touch-target size. With a 300x400 tile,
		// w is 60 unless the cap is lower, which gives a 70-pixel selection box with 10 pixels of
		// padding.
		int w = (Math.min(this.getMeasuredWidth(), this.getMeasuredHeight()) / 5);
		w = Math.min(w, UIProperties.dipToPix(28, 20));
		// 28 is a minimum touch target for a picture.
		// Because there is a big white space arround the selection.
		// the padding below is += w* 1/6

		mSelectionLayoutParams.width = mSelectionLayoutParams.height = (int) (w + w * 1.0f / 6);
		mSelectionView.setPadding(0, (int) (w * 1.0f / 6) /* top */, (int) (w * 1.0f / 6) /* right */, 0);
		mSelectionView
				.measure(MeasureSpec.makeMeasureSpec((int) (w * 1.0f / 6), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (w * 1.0f / 6), MeasureSpec.EXACTLY));

		if (mEnableSelectAnim)
		{
			// The image is shrunk about its centre so that it clears the mark. For width 300 and w
			// 60, x = (300-60-20)/300, about 0.73. Fill-after keeps the shrunken state.
			if (this.isSelected() && mSelectAnim == null)
			{
				int width = this.getMeasuredWidth();
				int height = this.getMeasuredHeight();
				float x = (width - w - w / 3) * 1.0f / width;
				float y = (height - w - w / 3) * 1.0f / height;
				mSelectAnim = new ScaleAnimation(1, x, 1, y, width / 2.0f, height / 2.0f);

				UIProperties.SetDefaultSettingsAnimation(mSelectAnim);
				mSelectAnim.setFillAfter(true);

				mImageView.startAnimation(mSelectAnim);
			}
			else if (!this.isSelected() && mSelectAnim == null)
			{
				int width = this.getMeasuredWidth();
				int height = this.getMeasuredHeight();
				float x = (width - w - w / 3) * 1.0f / width;
				float y = (height - w - w / 3) * 1.0f / height;
				mSelectAnim = new ScaleAnimation(x, 1, y, 1, width / 2.0f, height / 2.0f);
				UIProperties.SetDefaultSettingsAnimation(mSelectAnim);

				mSelectAnim.setFillAfter(true);

				mImageView.startAnimation(mSelectAnim);
			}

		}

	}

	public void setEnableSelectAnim(boolean enable)
	{
		mEnableSelectAnim = enable;

	}

	public boolean isSelectAnimEnabled()
	{
		return mEnableSelectAnim;
	}

	public Id getVideo()
	{
		return mVideo;
	}

	public boolean setVideo(final DataSourcePool dsp, final Id video)
	{
		mVideo = video;

		// Uses the supplied executor when there is one, and otherwise a general background
		// executor.
		Task<Float> tsk = Task.create(
				mViewVideoExecutor != null ? Exec.nonFinalizingFrom(mViewVideoExecutor) : Exec.inBackground(), () ->
		{
				// Shares this lock with the completion handler, so the two never run at the same
				// time for this view.
				synchronized (mVideoInfo)
				{
					// A newer setVideo call has replaced this video. Returning 0 sends the
					// completion handler to its failure branch, where the same check makes it
					// return at once.
					if (mVideo != video)
					{
						return Result.ok(new Float(0));
					}

					try
					{
						post(new Runnable()
						{

							@Override
							public void run()
							{
								mViewDuration.setVisibility(View.INVISIBLE);
							}

						});
						// Cycles three frames taken at 0, 33 and 66 percent of the video, showing
						// each for 2000 ms.
						setFrames(new FramesFromVideo(dsp, video, 2000,
								new VideoFrameIndex[] { new VideoFrameIndex(IndexType.FRACTION, 0),
										new VideoFrameIndex(IndexType.FRACTION, 0.33),
										new VideoFrameIndex(IndexType.FRACTION, 0.66) }, mVideoIcon),
								mViewVideoExecutor);

						DTO cached = DTVideoLength.getCachedDTOWithVideoLength(video);
						// A cached length is trusted only for a DTO that has a local file.
						if (cached != null && cached.get(DTLocalFile.class).hasErr())
						{
							cached = null;
						}
						Result<DTO, DSErr> remote = DS.get(dsp, video);

						if (remote.hasErr())
						{
							throw remote.getErr().asException();
						}

						// Reuses the cached length only when its revision matches the one just
						// fetched; a mismatch falls through to decoding.
						if (cached != null
								&& cached.get(DTRevision.class).get().equals(remote.get().get(DTRevision.class).get()))
						{
							Long duration = cached.get(DTVideoLength.class).get();

							// Divides the stored length by 1000, so 125000 becomes 125.0 seconds.
							Result<Float, AsyncErr> duration_ = Result.ok(duration / 1000.f);

							return duration_;
						}
						else
						{
							if (remote.get().get(DTLocalFile.class).hasErr())
							{
								// Caught below, this makes the tile show the file name instead of
								// a duration.
								throw new Exception("Video is non-local");
							}

							Result<VideoInfo, DecErr> vidinfo = VideoCreatorQueue.decodeVideoInfo(dsp, video);
							// Computes the duration as frame count over frame rate; for example,
							// 3000 frames at 25 per second gives 120 seconds.
							return Result.ok(new Float(vidinfo.get().getNumberOfFrames()
							/ vidinfo.get().getFramesPerSecond()));
						}

					}
					catch (Throwable t)
					{
						// Any failure, including a failed lookup or decode, is reported as the
						// same Io error.
						return AsyncErr.failed(new DecErr(DecErrType.Io));
					}
				}
		});

		tsk.whenDone(Exec.inBackground(), new Function<Result<None, ? extends Err<?>>, Result<Float, AsyncErr>>()
		{

			@Override
			@NotNull
			public Result<None, ? extends Err<?>> apply(@NotNull Result<Float, AsyncErr> r)
			{
				// A zero or negative result, including the 0 from a stale run, takes the file-name
				// branch.
				if (r.isOk() && r.get() > 0)
				{
					synchronized (mVideoInfo)
					{

						if (mVideo != video)
						{
							return Result.none();

						}

						// here we need some string formatting, locale problems!!!!!
						int hours = r.get().intValue() / 3600;
						// For 3725 seconds this gives 1 hour, (3725-3600)/60 = 2 minutes and 3725
						// % 60 = 5 seconds, which formats as 1:02:05; 125 seconds formats as 2:05.
						int minutes = (r.get().intValue() - hours * 3600) / 60;
						int seconds = r.get().intValue() % 60;
						String duration = "";
						if (hours > 0)
						{
							duration = String.format("%d:%02d:%02d", hours, minutes, seconds);
						}
						else
						{
							duration = String.format("%d:%02d", minutes, seconds);
						}

						final String durationfinal = duration;
						ViewVideo.this.post(new Runnable()
						{

							@Override
							public void run()
							{
								// Checked again on the UI thread, because another setVideo call
								// may run between the post and its execution.
								if (mVideo != video)
								{
									return;
								}
								ViewVideo.this.setPadding(0, 0, 0, 0);
								mViewDuration.setText(durationfinal);
								mViewDuration.setVisibility(View.VISIBLE);
								mImageView.setPadding(0, 0, 0, 0);
								mViewFilename.setVisibility(View.INVISIBLE);
								mVideoInfo.setVisibility(View.VISIBLE);

							}
						});

					}
				}
				else
				{
					synchronized (mVideoInfo)
					{
						if (mVideo != video)
						{
							return Result.none();

						}

						ViewVideo.this.post(new Runnable()
						{

							@Override
							public void run()
							{
								// Reserves 20 dp above the tile and below the image, where the
								// file name is shown.
								ViewVideo.this.setPadding(0, UIProperties.dipToPix(20), 0, 0);
								mImageView.setPadding(0, 0, 0, UIProperties.dipToPix(20));
								mViewFilename.setVisibility(View.VISIBLE);
								mVideoInfo.setVisibility(View.INVISIBLE);
								// Clears the old name at once, before the lookup below fills in
								// the new one.
								mViewFilename.setText("");

							}
						});
						Result<DTO, DSErr> dto = DS.get(dsp, video);
						if (dto.hasErr())
						{
							return Result.none();
						}

						// The lookup runs here on the background thread, and only the text update
						// is posted.
						final String filename = DS.getReadableName(dto.get());
						ViewVideo.this.post(new Runnable()
						{

							@Override
							public void run()
							{
								mViewFilename.setText(filename);
							}
						});

					}

				}

				return Result.none();
			}
		});

		// Returns at once; the frames and duration arrive asynchronously.
		return true;
	}

	/**
	 * It is volatile because background tasks and UI runnables read it to detect that the shown
	 * video has been replaced.
	 */
	volatile Id					mVideo;
	TextView					mViewDuration;
	RelativeLayout				mVideoInfo;
	RelativeLayout.LayoutParams	mVideoInfoLayoutParams;

	TextView					mViewFilename;
	Animation					mSelectAnim;
	boolean						mEnableSelectAnim	= true;

	/**
	 * These two bitmaps are shared across all instances and loaded by the first constructor call
	 * that finds them null.
	 */
	static AndroidBitmap		mVideoNotLoading;
	static Bitmap				mBitmapSelection;
	ImageView					mSelectionView;
	RelativeLayout.LayoutParams	mSelectionLayoutParams;
	private ListeningExecutorService mViewVideoExecutor;
	AndroidBitmap					mVideoIcon;

	/**
	 * Serializes callers on this view's monitor around the superclass lookup.
	 */
	@Override
	public synchronized DTO getCurrentFrameDTO()
	{
		return super.getCurrentFrameDTO();
	}

}
