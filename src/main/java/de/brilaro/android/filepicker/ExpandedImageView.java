package de.brilaro.android.filepicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.FrameGetter.FramesFromVideo;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.wdg.android.AndroidBitmap;

import std.Err;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Full-screen overlay that zooms a thumbnail into a centered image. Children are stacked in add
 * order: the opaque background, the center layout with the image views, then the action button on
 * top.
 */
public class ExpandedImageView extends ViewGroup {

    private View mThumbView;
    private Rect mStartBounds = new Rect();
    private Rect mFinalBounds = new Rect();
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;
    private float mStartScale = 0;
    private boolean mIsZoomed = false;
    private boolean mClickToCloseEnabled = true;
    private String mCurrentId = "";

    // The view which enables imagepreview with preservation of the image ration
    private ViewImage2 mPreviewImage;

    // The view which enables imageloading with crop
    private ViewImage2 mImageView;

    // The view which enables imagepreview for icons...
    private ImageView mImageViewForDrawables;

    private Task previewTask = null;
    private UIController mController;

    private Runnable mOnConfigurationChanged = null;
    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeFullFrameTask;
    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeSmallFrameTask;

    private LinearLayout mBackground;
    private ViewGroup mCenterLayout;

    private FloatingActionButton mViewActionBtn;

    private int mColorEnabled = -1, mColorDisabled = -1;

    public ExpandedImageView(UIController controller) {
        super(controller.getContext());

        mController = controller;
        mShortAnimationDuration = controller.getResources().getInteger(android.R.integer.config_shortAnimTime);

        mImageViewForDrawables = new ImageView(controller.getContext());
        mImageViewForDrawables.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mImageView = new ViewImage2(controller.getContext());
        mImageView.setErrorColor(0);
        mImageView.setLoadingColor(0);
        mImageView.setScaleTypeFitInsideAndFill(0);

        mPreviewImage = new ViewImage2(controller.getContext());
        mPreviewImage.setErrorColor(-16776961);
        mPreviewImage.setLoadingColor(-16776961);
        mPreviewImage.setScaleTypeFitInsideAndFill(-16776961);

        mCenterLayout = new ViewGroup(controller.getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // Allign the view to the middle off the screen
                // TODO add different scale methods
                int hDiff = (b - t - mPreviewImage.getMeasuredHeight()) / 2;

                mImageViewForDrawables.layout(
                        l + mImageViewForDrawables.getPaddingLeft(),
                        t + mImageViewForDrawables.getPaddingTop(),
                        r - mImageViewForDrawables.getPaddingRight(),
                        b - mImageViewForDrawables.getPaddingBottom());
                mPreviewImage.layout(l, t + hDiff, r, b + hDiff);
                mImageView.layout(l, t + hDiff, r, b + hDiff);
            }

            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (mOnConfigurationChanged != null) {
                    mOnConfigurationChanged.run();
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

                mPreviewImage.measure(widthMeasureSpec, heightMeasureSpec);
                mImageView.measure(widthMeasureSpec, heightMeasureSpec);

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        w - mImageViewForDrawables.getPaddingRight() - mImageViewForDrawables.getPaddingLeft(),
                        MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        h - mImageViewForDrawables.getPaddingTop() - mImageViewForDrawables.getPaddingBottom(),
                        MeasureSpec.EXACTLY);
                mImageViewForDrawables.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(w, h);
            }
        };

        mCenterLayout.addView(mImageViewForDrawables, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mPreviewImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCenterLayout.setOnClickListener(v -> {
            if (mClickToCloseEnabled) {
                closeZoomedImage();
            }
        });

        // Hide the expanded view, at this point
        setVisibility(View.GONE);

        mBackground = new LinearLayout(controller.getContext());
        // default color
        mBackground.setBackgroundColor(Color.argb(255, 0, 0, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBackground.setAlpha(0f);
        }
        addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(mCenterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mViewActionBtn = new FloatingActionButton(mController.getContext());
        mViewActionBtn.setVisibility(View.GONE);
        mViewActionBtn.setImageDrawable(ContextCompat.getDrawable(mController.getContext(), R.drawable.ic_arrow_forward_white_24dp));
        addView(mViewActionBtn);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        mBackground.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resid) {
        mBackground.setBackgroundResource(resid);
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mImageViewForDrawables.setPadding(left, top, right, bottom);
        mPreviewImage.setPadding(left, top, right, bottom);
        mImageView.setPadding(left, top, right, bottom);
    }

    public void setClickToCloseEnabled(boolean enabled) {
        mClickToCloseEnabled = enabled;
    }

    public void setActionButtonVisibility(int visibility) {
        mViewActionBtn.setVisibility(visibility);
    }

    public void setColorActionButton(@ColorRes int color) {
        mViewActionBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mController.getContext(), color)));
    }

    public void setColorActionButton(@ColorRes int colorEnabled, @ColorRes int colorDisabled) {
        mColorEnabled = colorEnabled;
        mColorDisabled = colorDisabled;
        mViewActionBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mController.getContext(), colorEnabled)));
    }

    public void setIconActionButton(@DrawableRes int icon) {
        mViewActionBtn.setImageDrawable(ContextCompat.getDrawable(mController.getContext(), icon));
    }

    public void setOnClickActionButton(OnClickListener onClickListener) {
        mViewActionBtn.setOnClickListener(onClickListener);
    }

    public void setActionButtonEnabled(boolean enabled) {
        mViewActionBtn.setEnabled(enabled);

        if (!enabled && -1 != mColorDisabled) {
            setColorActionButton(mColorDisabled);
        } else if (enabled && -1 != mColorEnabled) {
            setColorActionButton(mColorEnabled);
        }
    }

    public boolean isZoomed() {
        return mIsZoomed;
    }

    /**
     * "Zooms" in a thumbnail view by assigning the high resolution image to a hidden "zoomed-in"
     * image view and animating its bounds to fit the entire activity content area. More
     * specifically:
     * <p/>
     * <ol>
     * <li>Assign the high-res image to the hidden "zoomed-in" (expanded) image view.</li>
     * <li>Calculate the starting and ending bounds for the expanded view.</li>
     * <li>Animate each of four positioning/sizing properties (X, Y, SCALE_X, SCALE_Y)
     * simultaneously, from the starting bounds to the ending bounds.</li>
     * <li>Zoom back out by running the reverse animation on click.</li>
     * </ol>
     *
     * @param thumbView      The thumbnail view to zoom in.
     * @param resId          The high-resolution version of the image represented by the
     *                       thumbnail.
     * @param videoPreviewId Frame position of a video preview, -1 for a still image
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void zoomImageFromThumb(final View thumbView, final Id resId, final int videoPreviewId) {
        // A second zoom request while already zoomed is ignored. Only closeZoomedImage clears
        // mIsZoomed.
        if (mIsZoomed) {
            return;
        }
        bringToFront();
        mIsZoomed = true;
        mThumbView = thumbView;

        SourceManager.getDSP().setCache(VFS.getCache());
        // The animation starts only after the preview is ready, so the first frames never show an
        // empty view. startZoom then checks the id, so a load that finishes after a close or a
        // newer zoom does nothing.
        loadOrReloadImages(resId, videoPreviewId, null, new Runnable() {
            @Override
            public void run() {
                startZoom(thumbView, resId.toString());
            }
        });

        // we need to reload the image(s) if a configuration change occurs
        mOnConfigurationChanged = () -> loadOrReloadImages(resId, videoPreviewId, null, null);
    }

    /**
     * "Zooms" in a thumbnail view by assigning the high resolution image to a hidden "zoomed-in"
     * resource and animating its bounds to fit the entire activity content area. More
     * specifically:
     * <p/>
     * <ol>
     * <li>Assign the high-res image to the resource.</li>
     * <li>Calculate the starting and ending bounds for the expanded view.</li>
     * <li>Animate each of four positioning/sizing properties (X, Y, SCALE_X, SCALE_Y)
     * simultaneously, from the starting bounds to the ending bounds.</li>
     * <li>Zoom back out by running the reverse animation on click.</li>
     * </ol>
     *
     * @param thumbView The thumbnail view to zoom in.
     * @param drawable  The high-resolution version of the image represented by the thumbnail.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void zoomImageFromThumb(final View thumbView, final Drawable drawable) {
        if (mIsZoomed) {
            return;
        }
        bringToFront();
        mIsZoomed = true;
        mThumbView = thumbView;

        SourceManager.getDSP().setCache(VFS.getCache());
        loadOrReloadImages(null, -1, drawable, new Runnable() {
            @Override
            public void run() {
                // For drawables the id is the hash code, which matches the mCurrentId set in
                // loadOrReloadImages. Two different drawables with the same hash would pass the
                // check in startZoom.
                startZoom(thumbView, "" + drawable.hashCode());
            }
        });

        // we need to reload the image(s) if a configuration change occurs
        mOnConfigurationChanged = () -> loadOrReloadImages(null, -1, drawable, null);
    }

    /**
     * Loads all neccessary images required for display, e.g. image is null when it is not yet
     * loaded or if the configuration was changed.
     * <p/>
     * <ol>
     * <li>Set Id for opened image.</li>
     * <li>Load all images.</li>
     * <li>If onDone not null -> run onDone.</li>
     * </ol>
     */
    private void loadOrReloadImages(final Id id, int videoPreviewId, Drawable drawable, final Runnable onDone) {
        // -1 means a still image. Any other value goes to the video branch, which does nothing
        // when id is null, so a drawable is never shown together with a frame index.
        if (videoPreviewId != -1) {
            if (id != null) {
                mCurrentId = id.toString();

                mImageViewForDrawables.setImageDrawable(null);
                mPreviewImage.setImage((Bitmap) null);

                // The small frame is decoded at one tenth of the view size (a 1080x1920 view gives
                // 108x192), so it is ready fast enough to start the zoom. onDone runs only if this
                // decode succeeds.
                decodeVideoFrameAsync(id, videoPreviewId,
                        mPreviewImage,
                        getWidth() / 10, getHeight() / 10, false).whenDone(Exec.inMain(), result -> {
                    if (result.isOk() && onDone != null) {
                        onDone.run();
                    } else if (onDone != null && mCurrentId.equals(id.toString())) {
                        mIsZoomed = false;
                    }
                    return Result.none();
                });

                // The full-size frame view stays hidden until its own decode finishes, when
                // decodeVideoFrameAsync makes it visible. Until then the low-res preview shows
                // through.
                mImageView.setVisibility(View.INVISIBLE);

                decodeVideoFrameAsync(id, videoPreviewId,
                        mImageView,
                        getWidth(), getHeight(), true);
            }
        } else if (id != null) {
            mCurrentId = id.toString();

            mImageViewForDrawables.setImageDrawable(null);
            mImageView.setImage((Bitmap) null);
            mPreviewImage.setImage((Bitmap) null);
            // The full image loads on its own while the zoom is gated only on the smaller preview
            // task, so the animation does not wait for the full-resolution load.
            mImageView.setImageAsync(SourceManager.getDSP(), id);

            // The task is kept so closeZoomedImage can interrupt it. A failed or interrupted
            // preview never calls onDone, so no zoom animation starts.
            previewTask = getPreviewBitmap(id).whenDone(Exec.inMain(), result -> {
                if (result.isOk()) {
                    mPreviewImage.setImage(result.get());
                    if (onDone != null) {
                        onDone.run();
                    }
                } else if (onDone != null && mCurrentId.equals(id.toString())) {
                    mIsZoomed = false;
                }
                return Result.none();
            });
        } else if (drawable != null) {
            mCurrentId = "" + drawable.hashCode();

            mImageView.setImage((Bitmap) null);
            mPreviewImage.setImage((Bitmap) null);
            mImageViewForDrawables.setImageDrawable(drawable);

            // A drawable is already in memory, so the zoom can start at once on the calling
            // thread.
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Zooms an image to fullscreen.
     *
     * @param thumbView Original view which was able to trigger the ExpandedImageView
     * @param resId     Id of the caller image, just required to test if caller is still the same
     */
    private void startZoom(final View thumbView, String resId) {
        // This drops stale callbacks. A close sets mCurrentId to "", and a newer zoom sets a
        // different id, so a late load does not animate.
        if (!mCurrentId.equals(resId)) {
            return;
        }
        mImageView.setHighPriority();

        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        // This step involves lots of math. Yay, math.
        mStartBounds.setEmpty();
        mFinalBounds.setEmpty();
        // Local bounds are used for the end state. mStartBounds and mStartScale are kept in fields
        // because closeZoomedImage animates back to them.
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail, and the
        // final bounds are the global visible rectangle of the container view. Also
        // set the container view's offset as the origin for the bounds, since that's
        // the origin for the positioning animation properties (X, Y).
        thumbView.getGlobalVisibleRect(mStartBounds);

        mController.getContentView().getGlobalVisibleRect(finalBounds, globalOffset);

        // The bounds are moved into the content view's coordinates, because View.X and View.Y are
        // relative to the parent and not to the screen.
        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to be the same aspect ratio as the final bounds using the
        // "center crop" technique. This prevents undesirable stretching during the animation.
        // Also calculate the start scaling factor (the start width as a percentage of the
        // final width).
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) mStartBounds.width() / mStartBounds.height()) {
            // Extend start bounds horizontally
            mStartScale = (float) mStartBounds.height() / finalBounds.height();
            // Example: a 100x100 thumb and a 1000x2000 target give a ratio of 0.5, which is less
            // than 1, so the else branch runs. There mStartScale = 0.1, startHeight = 200 and
            // deltaHeight = 50, so the start rect grows to 100x200. A thumb with zero height makes
            // the start ratio infinite or NaN.
            float startWidth = mStartScale * finalBounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            mStartScale = (float) mStartBounds.width() / finalBounds.width();
            float startHeight = mStartScale * finalBounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;
            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        mCenterLayout.setPivotX(0f);
        mCenterLayout.setPivotY(0f);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left,
                        finalBounds.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top,
                        finalBounds.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale, 1f))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale, 1f))
                .with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator.ofFloat(mViewActionBtn, View.ALPHA, 0f, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The overlay is GONE until the animation really starts, so it never shows for a
                // frame at full size before the scale-down.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
                // A cancelled zoom-in is always followed by a zoom-out or a new zoom, so the
                // content is hidden here instead of left half faded.
                mBackground.setAlpha(0f);
                mCenterLayout.setAlpha(0f);
            }
        });
        set.start();
        // This is stored after start(). Cancelling the set while it runs clears the field from the
        // listener.
        mCurrentAnimator = set;
    }

    private Task<IBitmap> getPreviewBitmap(Id imgId) {
        return Task.create(Exec.inBackground(), () -> {
            // load a preview image with a size we need to fit any scaletype inside the size of the view
            BitmapLookAndFeel<?> laf = BitmapLookAndFeelFactory.fitInside(SkiaGraphics.getInstance(), 300, 300);

            // The interrupt checks around the slow execute call let closeZoomedImage stop the task
            // without publishing a stale bitmap.
            if (Thread.interrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            BitmapLookAndFeel.AdvancedBitmapResult sr = laf.execute(SourceManager.getDSP(), imgId, StandardBitmapLoader.SLOPPY);

            if (Thread.interrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            if (sr.getBitmap().isPresent()) {
                return Result.ok(sr.getBitmap().get());
            }

            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBackground.layout(l, t, r, b);
        mCenterLayout.layout(l, t, r, b);

        // The button is placed 40dp in from the bottom-right corner. left and top are the same as
        // right and bottom, and the real right edge is left plus the measured width.
        final int right = r - mViewActionBtn.getMeasuredWidth() - UIProperties.dipToPix(40);
        final int bottom = b - mViewActionBtn.getMeasuredHeight() - UIProperties.dipToPix(40);
        final int left = right;
        final int top = bottom;

        mViewActionBtn.layout(left, top, left + mViewActionBtn.getMeasuredWidth(),
                top + mViewActionBtn.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mBackground.measure(widthMeasureSpec, heightMeasureSpec);
        mCenterLayout.measure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST lets the button pick its own size within the overlay. EXACTLY would stretch it
        // to fill the view.
        int btnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int btnHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        mViewActionBtn.measure(btnWidthMeasureSpec, btnHeightMeasureSpec);

        // The raw measure specs are passed as sizes here. This matches only because the mode bits
        // are left in the values.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Call this method from the activity to hook this view to the backbutton
     *
     * @return true if backbutton action was consumed
     */
    public boolean onBackButtonPress() {
        if (mIsZoomed) {
            closeZoomedImage();
            return true;
        }

        return false;
    }

    /**
     * Call this method from the activity to hook this view to the backbutton
     *
     * @param onDone runnable to execute after finishing the zoomedIn image (e.g. used for delayed rotate)
     * @return true if backbutton action was consumed
     */
    public boolean onBackButtonPress(Runnable onDone) {
        if (mIsZoomed) {
            closeZoomedImage(onDone);

            return true;
        }

        return false;
    }

    /**
     * "Closes" the zoomed-in view and animates the start- and end-bounds of the currently zoomed in
     * view to the bounds of the thumbnail again. After the animation,
     * all resources so far in use for zoom are released.
     * More specifically, this function runs the zoom out animations to... <p/>
     * <ol>
     * <li>Animate the four positioning/sizing properties (X, Y, SCALE_X, SCALE_Y),
     * simultaneously, from the zoomed-in state back to the bounds of the thumbnail.</li>
     * <li>Set the thumbnail to visible, hide any other visible views, and release all resources so far in use for zoom.</li>
     * </ol>
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void closeZoomedImage() {
        closeZoomedImage(null);
    }

    /**
     * "Closes" the zoomed-in view and animates the start- and end-bounds of the currently zoomed in
     * view to the bounds of the thumbnail again. After the animation,
     * all resources so far in use for zoom are released.
     * More specifically, this function runs the zoom out animations to... <p/>
     * <ol>
     * <li>Animate the four positioning/sizing properties (X, Y, SCALE_X, SCALE_Y),
     * simultaneously, from the zoomed-in state back to the bounds of the thumbnail.</li>
     * <li>Set the thumbnail to visible, hide any other visible views, and release all resources so far in use for zoom.</li>
     * </ol>
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void closeZoomedImage(final Runnable onDone) {
        // The state is cleared before the animation, so a late preview callback fails the id check
        // in startZoom, and a back press during the zoom-out is not consumed a second time.
        mIsZoomed = false;
        mCurrentId = "";
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        if (previewTask != null) {
            previewTask.interrupt();
        }
        AnimatorSet set = new AnimatorSet();
        // Each animator has only an end value, so it starts from the current value. Closing during
        // a zoom-in therefore reverses smoothly from where it stopped.
        set.play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.Y, mStartBounds.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale))
                .with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, mBackground.getAlpha(), 0f))
                .with(ObjectAnimator.ofFloat(mViewActionBtn, View.ALPHA, mViewActionBtn.getAlpha(), 0f));

        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;

                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    private Task<ViewSlideShow.FrameGetter.Frame> decodeVideoFrameAsync(final Id imgId, final int percent, final ViewImage2 imgView, final int w, final int h, boolean isFullview) {
        // Only one full-size decode and one small decode can be pending at a time. A new request
        // interrupts the older one of the same kind, so a late frame cannot overwrite a newer one.
        if (isFullview) {
            if (mDecodeFullFrameTask != null) {
                mDecodeFullFrameTask.interrupt();
                mDecodeFullFrameTask = null;
            }
        } else {
            if (mDecodeSmallFrameTask != null) {
                mDecodeSmallFrameTask.interrupt();
                mDecodeSmallFrameTask = null;
            }
        }

        Executor executor = Exec.inLimitedBackground();
        Task<ViewSlideShow.FrameGetter.Frame> task = TaskWithProgress.<ViewSlideShow.FrameGetter.Frame, Float>create(executor, Float.class, context -> {
            return Result.ok(decodeVideoFrame(imgId, percent, w, h));
        }).withProgress(Exec.inMain(), (Interruptible interruptible, Float f) -> {
            Lang.println("{} ", f);
        }).whenDone(Exec.inMain(), result -> {
            // result.get() is called with no isOk check. decodeVideoFrame returns null on failure,
            // and the null check below covers that case.
            ViewSlideShow.FrameGetter.Frame frame = result.get();
            if (imgView != null && frame != null) {
                imgView.setImage(frame.bitmap);
                imgView.setVisibility(View.VISIBLE);
            }
            return result;
        });

        if (isFullview) {
            mDecodeFullFrameTask = task;
        } else {
            mDecodeSmallFrameTask = task;
        }
        return task;
    }

    @Nullable
    private ViewSlideShow.FrameGetter.Frame decodeVideoFrame(Id imgId, final int percent, int w, int h) {
        ViewSlideShow.FrameGetter.Frame f = null;
        try {
            // The three fraction indices are the frames the getter can pick from. `percent` is
            // passed to getFrame as the index, so it must lie within this array.
            FramesFromVideo frameGetter = new FramesFromVideo(SourceManager.getDSP(), imgId, 2000, new VideoCreatorQueue.VideoFrameIndex[]{
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, 0.00),
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, 0.33),
                    new VideoCreatorQueue.VideoFrameIndex(VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, 0.66)
            }, AndroidBitmap.create(100, 100));

            f = frameGetter.getFrame(percent, false, w, h);
        } catch (Err.ErrException e) {
            e.printStackTrace();
        }
        return f;
    }
}
