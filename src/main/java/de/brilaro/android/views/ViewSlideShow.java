package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.views.ViewSlideShow.FrameGetter.Frame;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.wdg.android.AndroidBitmap;

import java.lang.ref.WeakReference;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;

/**
 * A view presenting a sequence of frames as like a movie or slideshow.
 * The actual draw happens asynchronously via a worker thread.
 * This view adds a {@link android.widget.ImageView} to its display hierarchy.
 */
@Deprecated
public class ViewSlideShow extends RelativeLayout implements DnDAbleView {

	/**
	 * All worker threads are created in this group.
	 */
	protected static ThreadGroup sLideShowThreads = new ThreadGroup(
			Thread.currentThread().getThreadGroup(), "slideShowThreads");

	private ListeningExecutorService mVideoExecutorService = null;

	/**
	 * Supplies the frames to be shown.
	 */
	public interface FrameGetter {
		static class Frame {
			public AndroidBitmap bitmap;
			public int duration;
			public int index;
			public DTO descriptor;
		}

		/**
		 * Returns the frame in the best matching resolution for the given width
		 * and height. Important: This method is called regularly. The behavior
		 * must be thread safe.
		 *
		 * @param frameIdx
		 *            the 0 based numer of the frame
		 * @param descriptorOnly
		 *            if true, the bitmap may be null and only a correct
		 *            descriptor is needed
		 * @param width
		 *            the maximum desired width
		 * @param height
		 *            the maximum desired height
		 * @return the frame data, if there is no data, .bitmap is null
		 */
		public Frame getFrame(int frameIdx, boolean descriptorOnly, int width,
				int height);

		/**
		 * Return the number of frames. If the number is dynaimcally changing
		 * (live streams), simply return max int value minus one.
		 */
		public int getNumberOfFrames();

	}

	int mReferenceWidth;
	int mReferenceHeight;
	/**
	 * This the internal layout of the view: <br/>
	 * <li>This view itself is a RelativeLayout
	 * <li>There is a single {@link #mImageView} inside.
	 * <li>The view is adjusted by the image views layout parameters under
	 * respect of the current {@link #mFrameGetter}.
	 * <li>All frames are scaled from the {@link FrameGetter}</li>
	 */
	private static class MyWorker implements Runnable {
		/**
		 * A weak reference lets the view be collected while the worker is still running. Once it
		 * is gone, the worker exits through an InterruptedException.
		 */
		private WeakReference<ViewSlideShow> mViewSlideShow;

		int lastFrameIndex = -1;
		int errorCycles = 0;
		long frameEnd;

		public MyWorker(ViewSlideShow viewSlideShow) {
			mViewSlideShow = new WeakReference<ViewSlideShow>(viewSlideShow);
		}

		private void updateView(final Thread myIssuer, WeakReference<ViewSlideShow> mViewSlideShow) throws InterruptedException {
			final ViewSlideShow viewSlideShow = mViewSlideShow.get();
			if (viewSlideShow == null) {
				throw new InterruptedException();
			}
			// A worker that has been replaced or stopped ends itself here. Only the thread
			// currently stored in mWorker may touch the frames, which keeps two workers from
			// swapping frames at once.
			if (!myIssuer.equals(viewSlideShow.mWorker)) {
				throw new InterruptedException();
			}
			// replace the current frame with the next frame
			final Frame currentFrame;
			final Frame lastFrame;
			// The swap happens under the view lock; the previous frame is destroyed on the UI
			// thread once its replacement is shown. The UI thread's stopWorkerRaw also destroys
			// frames under this lock, so no bitmap is destroyed twice.
			synchronized (viewSlideShow) {
				currentFrame = viewSlideShow.mNextFrame;
				lastFrame = viewSlideShow.mCurrentFrame;
				viewSlideShow.mCurrentFrame = viewSlideShow.mNextFrame;
				viewSlideShow.mNextFrame = null;
			}

			if (currentFrame == null) {
				viewSlideShow.post(new Runnable() {
					@Override
					public void run() {
						synchronized (viewSlideShow) {
							// The post may run after the worker was replaced, so the check is
							// repeated on the UI thread. Without it a stale worker could overwrite
							// the new one's image.
							if(viewSlideShow.mWorker != myIssuer){
								return;
							}

							// With a zero-sized image view the loading drawable would never become
							// visible. The view is stretched to fill the parent so the placeholder
							// can show.
							if (viewSlideShow.mImageView.getWidth() == 0
									|| viewSlideShow.mImageView.getHeight() == 0) {
								viewSlideShow.mImageView
										.setLayoutParams(new RelativeLayout.LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.MATCH_PARENT));
							}

							viewSlideShow.mImageView
									.setImageDrawable(viewSlideShow.mLoadingDrawable);
						}
					}
				});
				++errorCycles;
			} else {

				viewSlideShow.post(new Runnable() {
					@Override
					public void run() {
						synchronized (viewSlideShow) {
							if(viewSlideShow.mWorker != myIssuer){
								return;
							}

							if (currentFrame == null || currentFrame.bitmap == null) {
								return;
							}

							// The bitmap size is recorded for onMeasure, which uses it as the
							// aspect reference when no reference dimensions are set.
							viewSlideShow.mLastFrameWidth = currentFrame.bitmap
									.getWidth();
							viewSlideShow.mLastFrameHeight = currentFrame.bitmap
									.getHeight();

							viewSlideShow.mImageView
									.setImageBitmap(currentFrame.bitmap
											.getPlatformBitmap());
						}
					}
				});
				lastFrameIndex = currentFrame.index;
				errorCycles = 0;
			}
			viewSlideShow.post(() -> viewSlideShow.destroyFrame(lastFrame));
		}

		private boolean checkFrameCondition(
				WeakReference<ViewSlideShow> mViewSlideShow, long now)
				throws InterruptedException {
			// the view may already have been collected
			ViewSlideShow viewSlideShow = mViewSlideShow.get();
			if (viewSlideShow == null) {
				throw new InterruptedException();
			}

			Frame currentFrame;
			synchronized (viewSlideShow) {
				currentFrame = viewSlideShow.mCurrentFrame;
			}

			// After more than 10 failed cycles, a fixed 50 ms wait replaces the frame duration.
			long duration = errorCycles > 10 ? 50
					: (currentFrame == null ? 0 : currentFrame.duration);
			frameEnd = now + duration;

			// The worker keeps waiting while the view is hidden or has not drawn for 20 s, even
			// after the frame's time has passed. This stops frames from being decoded for a view
			// nobody sees.
			return !viewSlideShow.isShown() || // view is not visible
					now - viewSlideShow.mLastDraw > 20000 ||  // view was not drawn,
														// although shown
					now + duration > System.currentTimeMillis(); // time did not
																	// elapse
		}

		/**
		 * Sleeps while the view is hidden, has not been drawn for a while or the
		 * current frame's duration has not yet elapsed.
		 */
		private void waitFrameDuration(WeakReference<ViewSlideShow> mViewSlideShow, long now)
				throws InterruptedException {
			while (checkFrameCondition(mViewSlideShow, now)) {
				// The last step ends when the frame's time is up, so a frame shorter than a step,
				// as in a movie, is not held for the whole 500 ms.
				long left = frameEnd - System.currentTimeMillis();
				Thread.sleep(left > 0 && left < 500 ? left : 500);
			}
		}

		private boolean accquireNextFrame(Thread myIssuer)
				throws InterruptedException {
			ViewSlideShow viewSlideShow = mViewSlideShow.get();
			if (viewSlideShow == null) {
				throw new InterruptedException();
			}
			// At most 10 successive indices are tried per call. For example, starting at index 4,
			// the call gives up after requesting frames 5 through 14 without getting a bitmap.
			int startFrameIdx = lastFrameIndex;
			while (true) {
				if (myIssuer.isInterrupted()) {
					throw new InterruptedException();
				}
				if (!myIssuer.equals(viewSlideShow.mWorker)) {
					throw new InterruptedException();
				}

				// This blocks until the frame getter returns. The result is stored in mNextFrame,
				// not returned.
				viewSlideShow.getFrame(++lastFrameIndex);
				// so now the next frame is loaded
				synchronized (viewSlideShow) {
					if (viewSlideShow.mNextFrame != null
							&& viewSlideShow.mNextFrame.bitmap != null) {
						// we got a frame, so continue
						break;
					}
					if (lastFrameIndex - startFrameIdx >= 10) {
						// the frame seems to be empty
						return false;
					}
				}
			}
			// This is reached only after the break, so it is true unless mNextFrame was cleared in
			// between, for example by stopWorkerRaw.
			return viewSlideShow.mNextFrame != null;
		}

		/**
		 * @return false if something went wrong and the frame could not be set
		 */
		private boolean setNextFrame(WeakReference<ViewSlideShow> mViewSlideShow, Thread myIssuer)
				throws InterruptedException {
			// current timestamp
			long now = System.currentTimeMillis();
			// a) try to get the next frame
			if (!accquireNextFrame(myIssuer)) {
				return false;
			}
			// b) wait for the current frame duration to elapse
			waitFrameDuration(mViewSlideShow, now);
			return true;
		}

		@Override
		public void run() {
			errorCycles = 0;

			Thread myIssuer = Thread.currentThread();
			// Minimum priority keeps frame decoding from competing with the UI thread.
			myIssuer.setPriority(Thread.MIN_PRIORITY);
			myIssuer.setName("slideShowThread");
			try {
				while (!myIssuer.isInterrupted()) {
					// The first pass shows either nothing or the loading drawable, because
					// mNextFrame is still null; the real frame follows on the next iteration.
					updateView(myIssuer, mViewSlideShow);
					if (!setNextFrame(mViewSlideShow, myIssuer)) {
						++errorCycles;
					}
				}
			} catch (InterruptedException ie) {
				// end
			}
		}
	}

	ImageView mImageView;
	FrameGetter mFrameGetter;
	Drawable mLoadingDrawable;
	boolean mAdjustViewBounds;
	volatile long mLastDraw;
	int mAttachCount;
	int mLastFrameWidth;
	int mLastFrameHeight;
	Thread mWorker;
	FrameGetter.Frame mCurrentFrame;
	FrameGetter.Frame mNextFrame;

	public ViewSlideShow(Context context) {
		super(context);
		mImageView = new ImageView(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// The draw timestamp tells the worker that the view is actually being rendered;
				// checkFrameCondition relies on it.
				mLastDraw = System.currentTimeMillis();
			}
		};

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		addView(mImageView, lp);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public void setDraggingVisible(boolean dragging) {
	}

	@Override
	public void drawDnD(Canvas canvas) {
		mImageView.draw(canvas);
	}

	@Override
	public int getDnDWidth() {
		// A minimum of 16 px keeps the drag shadow from having zero size before layout.
		return Math.max(16, mImageView.getWidth());
	}

	@Override
	public int getDnDHeight() {
		return Math.max(16, mImageView.getHeight());
	}

	public synchronized DTO getCurrentFrameDTO() {
		if (mCurrentFrame != null) {
			return mCurrentFrame.descriptor;
		}
		if (mNextFrame != null) {
			return mNextFrame.descriptor;
		}
		if (mFrameGetter != null) {
			try {
				// With no frame loaded yet, the descriptor of frame 0 is fetched synchronously on
				// the caller's thread. Any failure yields null.
				Frame frame = mFrameGetter.getFrame(0, true, 0, 0);
				if (frame != null) {
					return frame.descriptor;
				}
			} catch (Exception ex) {

			}
		}
		return null;
	}

	public synchronized int getCurrentFrameIndex() {
		if (mCurrentFrame != null) {
			return mCurrentFrame.index;
		}
		if (mNextFrame != null) {
			return mNextFrame.index;
		}
		return 0;
	}

	public synchronized AndroidBitmap getCurrentFrameBitmap() {
		if (mCurrentFrame != null) {
			return AndroidBitmap.createAndroidBitmap(mCurrentFrame.bitmap);
		}
		if (mNextFrame != null) {
			return AndroidBitmap.createAndroidBitmap(mNextFrame.bitmap);
		}
		if (mFrameGetter != null) {
			try {
				Frame frame = mFrameGetter.getFrame(0, false, 0, 0);
				if (frame != null) {
					return AndroidBitmap.createAndroidBitmap(frame.bitmap);
				}
			} catch (Exception ex) {

			}
		}
		return null;
	}

	/**
	 * This method can be called on every thread, also the UI Thread
	 */
	public synchronized void setFrames(FrameGetter sf, ListeningExecutorService videoExecutorService) {
		// Stopping is posted to the UI thread, so it runs after this method returns. A start
		// requested below is posted later and therefore runs after the stop.
		stopWorker();
		mVideoExecutorService = videoExecutorService;
		mFrameGetter = sf;
		// A worker is started only while attached. If the view is not yet attached,
		// onAttachedToWindow starts it.
		if (sf != null && mAttachCount > 0) {
			setupNewTimer();
		}
	}

    /**
     * The drawable to be displayed while no frame is available.
     */
	public synchronized void setLoadingDrawable(Drawable d) {
		mLoadingDrawable = d;
	}

	/**
	 * This is the dumb size guessing, i.e. this view is sized by dividing the
	 * image size into the given range.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		boolean hExactly = hMode == MeasureSpec.EXACTLY;
		boolean wExactly = wMode == MeasureSpec.EXACTLY;

		/**
		 * We want a photo like proportion to that available margins for both
		 * size dimensions and set the intended size of the image
		 */
		boolean override = false;
		if (mAdjustViewBounds) {

			int refWidth = mReferenceWidth > 0 ? mReferenceWidth : mLastFrameWidth;
			int refHeight = mReferenceHeight > 0 ? mReferenceHeight : mLastFrameHeight;

			if (refWidth > 0 && refHeight > 0) {
				// The sizes are forced only while the last frame's size differs from the
				// reference. Once they match, normal measurement applies.
				if (mLastFrameHeight != refHeight
						|| mLastFrameWidth != refWidth) {

					LayoutParams lp = (LayoutParams) mImageView
							.getLayoutParams();
					// For example, a 400x300 reference gives 1.333. With an exact height of 600,
					// the width becomes 800.
					float lastFrameProp = 1f * refWidth
							/ refHeight;
					if (hExactly) {
						lp.height = MeasureSpec.getSize(heightMeasureSpec);
						lp.width = (int) (lp.height * lastFrameProp);
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(
								lp.width, MeasureSpec.AT_MOST);
						override = true;
					} else if (wExactly) {
						lp.width = MeasureSpec.getSize(widthMeasureSpec);
						lp.height = (int) (lp.width / lastFrameProp);
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(
								lp.height, MeasureSpec.AT_MOST);
						override = true;
					}
				}
			}
		}

		/**
		 * If we do not have a proportional size yet, adapt the ex to the other
		 */
		if (!override) {
			// With one dimension exact and the other free, the exact spec is reused for both. The
			// view ends up square until a frame ratio is known.
			if (hExactly && !wExactly) {
				widthMeasureSpec = heightMeasureSpec;
			} else if (!hExactly && wExactly) {
				heightMeasureSpec = widthMeasureSpec;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected synchronized void destroyFrame(Frame prevFrame) {
		if (prevFrame == null) {
			return;
		}
		if (prevFrame.bitmap == null) {
			return;
		}
		prevFrame.bitmap.destroy();
		prevFrame.bitmap = null;
	}

	protected synchronized void setupNewTimer() {
		startWorker();
	}

	protected void startWorker() {
		// Posting serialises start and stop on the UI thread. stopWorkerRaw first interrupts any
		// previous worker so only one runs.
		post(() -> {
			synchronized (ViewSlideShow.this) {
				stopWorkerRaw();
				Thread worker = Forked.forkInto(sLideShowThreads,
						new MyWorker(ViewSlideShow.this));
				mWorker = worker;
			} //synch
		});
	}

	protected void stopWorker() {
		post(() -> stopWorkerRaw());
	}

	protected void stopWorkerRaw() {
		synchronized (ViewSlideShow.this) {
			if (mWorker != null) {
				mWorker.interrupt();
			}
			mWorker = null;
			// This runs inside the UI-thread posts of startWorker and stopWorker, which is why it
			// can touch the image view directly.
			mImageView.setImageDrawable(null);
			destroyFrame(mCurrentFrame);
			destroyFrame(mNextFrame);
			mNextFrame = null;
			mCurrentFrame = null;
		} // synch
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (this) {
			++mAttachCount;
			startWorker();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (this) {
			--mAttachCount;
			stopWorker();
		}
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			startWorker();
		} else {
			stopWorker();
		}
	}

	protected void getFrame(int i) throws InterruptedException {
		final FrameGetter fg = mFrameGetter;
		if (fg == null) {
			return;
		}
		// Indices wrap modulo the frame count, so playback loops back to frame 0 after the last
		// frame. A count of zero throws ArithmeticException, which surfaces to the worker as an
		// unchecked exception and ends it.
		final int idx = i % fg.getNumberOfFrames();
		Frame frame = null;
		try {
			Task<Frame> task = Task.create(
					mVideoExecutorService != null ? Exec.nonFinalizingFrom(mVideoExecutorService)
					: Exec.inLimitedBackground(),

					() -> {
						try{
							// Each dimension is at least 10 px, so the getter is never asked for a
							// zero size before layout.
							Frame f = fg.getFrame(idx, false, Math.max(getWidth(), 10), Math.max(getHeight(), 10));
							return Result.ok(f);
						}catch (Exception e){
							// Getter exceptions are turned into a null frame, which the worker
							// treats as a missing frame.
							return Result.ok(null);
						}


					});
			Result<Frame, AsyncErr> frameRes = task.await();

			if (frameRes.hasErr()) {
				AsyncErr err = frameRes.getErr();

				// Only an interrupt is passed on, so the worker loop ends. Other async errors
				// leave mNextFrame unchanged and the attempt just counts as empty.
				if (err.getType() == AsyncErr.AsyncErrType.Interrupted) {
					task.interrupt();
					throw new InterruptedException();
				} else {
					return;
				}
			}

			frame = frameRes.get();
		} catch (InterruptedException ie){
		    throw ie;
		} catch (Exception e) {
			e.printStackTrace();
			frame = null;
		}
		// A frame without a bitmap counts as no frame.
		if (frame != null && frame.bitmap == null) {
			frame = null;
		}

		synchronized (this) {
			mNextFrame = frame;
		}
	}

	public void setReferenceDims(int referenceWidth, int referenceHeight) {
		mReferenceWidth = referenceWidth;
		mReferenceHeight = referenceHeight;
	}

	public void setAdjustViewBounds(boolean b) {
		mAdjustViewBounds = b;
		mImageView.setAdjustViewBounds(b);
	}

	public boolean getAdjustViewBounds() {
		return mAdjustViewBounds;
	}

	@Override
	public boolean isDragable() {
		return true;
	}
}
