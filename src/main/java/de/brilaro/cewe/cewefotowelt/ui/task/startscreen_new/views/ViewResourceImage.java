/*
 * Shows a drawable resource in an inner ImageView and decodes it off the main thread in two
 * passes: first a bitmap at one fifth of the view size, then a full-size one. invalidateImage
 * creates a small and a big loader thread. The visibility check starts the small one once the
 * view, widened by a prefetch margin, overlaps the display, and the small one starts the big one
 * when it finishes. Each thread first waits for the previous thread of its kind to end and for a
 * layout with nonzero size. While the view is off screen the polling check can recycle the bitmap
 * and keep the last measured size, and detaching interrupts every loader and frees the image.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ResourceBitmapLoader;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import std.annotations.NotInMain;

public class ViewResourceImage extends FrameLayout {

    public static class MyFragment extends Fragment {
        @Override
        public void onTrimMemory(int level) {
            super.onTrimMemory(level);
        }
    }


    /**
     * Both methods run on the loader thread that decoded the image. setImageResource also calls
     * both with null on the caller's thread.
     */
    public static interface OnImageLoaded {
        @NotInMain
        void onFullImageLoaded(ViewResourceImage viewResourceImage, Bitmap image);

        @NotInMain
        void onSmallImageLoaded(ViewResourceImage viewResourceImage, Bitmap image);
    }

    /**
     * The constructor picks a constant by its ordinal from a styled attribute, so reordering these
     * changes what layouts select.
     */
    public enum ScaleType {
        MATCH_WIDTH, CENTER_CROP, CENTER_INSIDE, MATCH_HEIGHT;
    }

    protected static final int LOAD_SHATTERER_LIMIT = 500;
    protected static final int VISIBILITY_CHECK_INTERVAL = 20;
    /**
     * Pixels added on every side of the view's visible rect before testing it against the display,
     * so loading starts just before the view scrolls in.
     */
    private static int MAX_PREFETCH_DISTANCE = 100;
    /**
     * Shared by all instances: at most two small decodes run at once, while big decodes are not
     * limited.
     */
    static Semaphore mLoadLimit = new Semaphore(2);
    /**
     * Loader threads wait on this object's monitor until it is true. It is set by a layout with
     * positive size and cleared on configuration change.
     */
    private final AtomicBoolean mLayouted = new AtomicBoolean();
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Screen size taken once in the constructor; the view counts as visible when its widened rect
     * intersects it.
     */
    protected Rect mDisplayRect;
    protected Rect mTrashRect = new Rect();
    /**
     * Size remembered when the image is hidden; onMeasure keeps reporting it while the view is
     * invisible.
     */
    protected Point mSaveDimensions = null;
    protected boolean mVisibilityCheckerRunning = false;
    /**
     * Cap on each side of the decode target, replaced from an integer resource in the constructor.
     * A value of zero or less turns the cap off.
     */
    private int MAX_BITMAP_SIZE = 800;
    private ImageView mImage;
    private int mImageResource;
    private ScaleType mImageScaleType;
    /**
     * The resource size scaled to the view; mImageFullDimension holds the unscaled size, and
     * needsReloadImage compares the two.
     */
    private Dimension mImageDimension;
    private Dimension mImageFullDimension;
    /**
     * Every loader is created in this group, so onDetachedFromWindow can interrupt all of them
     * with one call.
     */
    private ThreadGroup mLoaderThreads;
    /**
     * Created unstarted; checkVisibilityAndStartLoading starts it and clears the field.
     */
    private Thread mLoaderSmall;
    private Thread mLoaderBig;
    protected boolean mVisible = false;
    private boolean mAttachedToWindow = false;
    private Bitmap mCurrentImage;
    private boolean mImageRemovable = true;
    private OnImageLoaded mOnImageLoaded;

    public ViewResourceImage(@NonNull Context context) {
        this(context, null);
    }

    public ViewResourceImage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewResourceImage(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImage = new AppCompatImageView(getContext());
        mImage.setAdjustViewBounds(true);
        this.setMinimumWidth(1);
        this.setMinimumHeight(1);

        addView(mImage);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        mDisplayRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        mLoaderThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "ViewResourceImage");

        // Styleable entries are read by index: 2 is the drawable, 1 the ScaleType ordinal (default
        // 0, MATCH_WIDTH), and 0 the adjust-view-bounds flag.
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ViewResourceImage,
                0, 0);

        try {
            setImageResource(ta.getResourceId(2, 0));
            setImageScaleType(ScaleType.values()[ta.getInt(1, 0)]);
            mImage.setAdjustViewBounds(ta.getBoolean(0, false));
        } finally {
            ta.recycle();
        }

        // The setters above only create loader threads, and those read this cap later, when they
        // decode.
        MAX_BITMAP_SIZE = getContext().getResources().getInteger(R.integer.view_resource_image_max_bitmap_size);
    }

    /**
     * Listeners get the null notifications on every call, even for an unchanged id; only a changed
     * id triggers a reload.
     */
    public synchronized void setImageResource(@DrawableRes int resId) {
        if (mOnImageLoaded != null) {
            mOnImageLoaded.onSmallImageLoaded(this, null);
            mOnImageLoaded.onFullImageLoaded(this, null);
        }
        if (resId != mImageResource) {
            mImageResource = resId;
            invalidateImage();
        }
    }

    public synchronized void setImageScaleType(ScaleType type) {
        mImageScaleType = type;
        applyImageScaleType();
        invalidateImage();
    }

    public ImageView getImage() {
        return mImage;
    }

    public synchronized ScaleType getImageScaleType() {
        return mImageScaleType;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a layout with positive size releases the waiting loaders, because getImageScale
        // derives the decode target from the view's width and height.
        if (this.getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            synchronized (mLayouted) {
                mLayouted.set(true);
                mLayouted.notifyAll();
            }
        }
        // This runs on every layout; needsReloadImage returns early when the loaded image already
        // covers the new size.
        invalidateImage();
    }

    /**
     * MATCH_WIDTH and MATCH_HEIGHT reserve space before the bitmap arrives. Example: measured
     * width 600 and scaled image 400x300 give a minimum height of 600*300/400 = 450, with integer
     * division truncating.
     */
    private synchronized void applyImageScaleType() {
        switch (mImageScaleType) {
            case CENTER_CROP:
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case MATCH_WIDTH:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImage.setAdjustViewBounds(true);
                if (mImageDimension != null) {
                    Dimension scaledDimensions = this.getImageScale(false).apply(mImageDimension);
                    this.setMinimumHeight(this.getMeasuredWidth() * scaledDimensions.getHeight() / scaledDimensions.getWidth());
                }
                break;
            case MATCH_HEIGHT:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImage.setAdjustViewBounds(true);
                if (mImageDimension != null) {
                    Dimension scaledDimensions = this.getImageScale(false).apply(mImageDimension);
                    this.setMinimumWidth(this.getMeasuredHeight() * scaledDimensions.getWidth() / scaledDimensions.getHeight());
                }
                break;
            case CENTER_INSIDE:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                mImage.setScaleType(ImageView.ScaleType.CENTER);
                break;
        }
    }

    /**
     * The target box is the view size, or one fifth of it for the small pass, with each side
     * capped. Example: a 1000x600 view with cap 800 gives 800x600 full and 200x120 small. The
     * scale type then decides whether the image covers the box, fits inside it, or matches one
     * side.
     */
    private synchronized Scale getImageScale(boolean small) {
        int height = small ? (getHeight() / 5) : getHeight();
        int width = small ? (getWidth() / 5) : getWidth();
        if (MAX_BITMAP_SIZE > 0) {
            width = Math.min(MAX_BITMAP_SIZE, width);
            height = Math.min(MAX_BITMAP_SIZE, height);
        }

        switch (mImageScaleType) {
            case CENTER_CROP:
                return Scale.scaleToFitOutside(width, height);
            case MATCH_WIDTH:
                return Scale.scaleToMatchWidth(width);
            case MATCH_HEIGHT:
                return Scale.scaleToMatchHeight(height);
            case CENTER_INSIDE:
                return Scale.scaleToFitInside(width, height);
        }
        return Scale.none();
    }

    /**
     * Called on the main thread by a loader once the resource size is known.
     */
    private synchronized void setImageDimensions(Dimension dimension) {
        mImageFullDimension = dimension;
        mImageDimension = this.getImageScale(false).apply(dimension);
    }

    /**
     * A null scaled size makes needsReloadImage return true, so a reload always starts.
     */
    public void forceReload() {
        mImageDimension = null;
        invalidateImage();
    }

    /**
     * A reload is skipped only after a layout whose stored scaled size already covers the current
     * need. Example: 400x300 stored and the view grown so 800x600 is needed gives a reload.
     * Shrinking never reloads.
     */
    private boolean needsReloadImage() {
        if (mImageResource == 0) {
            return false;
        }
        if (mLayouted.get() && mImageFullDimension != null && mImageDimension != null) {
            Dimension scaledDimension = this.getImageScale(false).apply(mImageFullDimension);
            return mImageDimension.getHeight() < scaledDimension.getHeight()
                    || mImageDimension.getWidth() < scaledDimension.getWidth();
        }
        return true;
    }

    /**
     * A new pair of loaders is joined to the interrupted old ones, so a new decode cannot overlap
     * the previous one.
     */
    protected synchronized void invalidateImage() {
        if (!needsReloadImage()) {
            return;
        }
        Thread oldBigLoader = mLoaderBig;
        Thread oldSmallLoader = mLoaderSmall;
        if (mLoaderSmall != null) {
            mLoaderSmall.interrupt();
        }
        if (mLoaderBig != null) {
            mLoaderBig.interrupt();
        }
        // round trip through the main thread
        main.run(() -> {
        });

        // the small loader starts the big one once it is done
        final Thread finalBigLoader = mLoaderBig = this.createLoaderThread(false, oldBigLoader, 1, null);
        // The small pass runs at the caller's priority and the big one at priority 1. If the small
        // pass fails or is cancelled, afterLoad never runs and the big one is never started.
        // Joining a thread that was never started returns at once, so it does not block a later
        // pair.
        mLoaderSmall = this.createLoaderThread(true, oldSmallLoader, Thread.currentThread().getPriority(), () -> {
            finalBigLoader.start();
        });
        // When the view is detached, onAttachedToWindow starts the check instead.
        if (mAttachedToWindow) {
            startVisibilityCheck();
        }
    }

    @NonNull
    private Thread createLoaderThread(boolean small, Thread join, int priority, Runnable afterLoad) {
        if (mLoaderThreads.isDestroyed()) {
            return null;
        }
        return new Thread(mLoaderThreads, () -> {
            long startMeasure = PerfCtr.startMeasure();
            try {
                Thread.currentThread().setPriority(priority);
                try {
                    if (join != null) {
                        join.join();
                    }
                    synchronized (mLayouted) {
                        while (!mLayouted.get()) {
                            mLayouted.wait();
                        }
                    }
                    if (small) {
                        // The acquire sits outside the try, so an interrupt while waiting skips
                        // the release. Once acquired, the finally frees the permit even on
                        // failure.
                        mLoadLimit.acquire(1);
                    }
                    try {
                        Thread.sleep(0);
                        ResourceBitmapLoader loader = new ResourceBitmapLoader(getContext());
                        // mImageResource is read when the thread runs, not when it is created, so
                        // the latest id is loaded.
                        final Dimension dimension = loader.getBitmapDimensions(mImageResource);
                        main.run(() -> {
                            this.setImageDimensions(dimension);
                            if (small) {
                                this.applyImageScaleType();
                            }
                        });
                        Interrupt.check();
                        // The target comes from the view size at this moment and from the pass
                        // kind.
                        final Bitmap image = loader.decodeBitmap(getContext().getResources().getConfiguration(), mImageResource, this.getImageScale(small));
                        Interrupt.check();
                        if (small) {
                            main.run(() -> {
                            });
                        }
                        // Copied into a local so a concurrent setOnImageLoaded cannot change it
                        // between the null check and the call.
                        OnImageLoaded onImageLoaded = mOnImageLoaded;
                        if (onImageLoaded != null) {
                            if (small) {
                                onImageLoaded.onSmallImageLoaded(this, image);
                            } else {
                                onImageLoaded.onFullImageLoaded(this, image);
                            }
                        }
                        Interrupt.check();
                        // Destroying the old bitmap and setting the new one happen in one
                        // main-thread task, so no draw falls between them.
                        main.run(() -> {
                            if (this.mCurrentImage != null) {
                                AndroidBitmap.wrap(this.mCurrentImage).destroy();
                            }
                            this.mCurrentImage = image;
                            mImage.setImageBitmap(image);
                            this.requestLayout();
                        });
                        // For the small loader this starts the big one.
                        if (afterLoad != null) {
                            afterLoad.run();
                        }
                    } finally {
                        if (small) {
                            mLoadLimit.release();
                        }
                    }
                } catch (InterruptedException e) {
                    // loading was cancelled
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } finally {
                // Runs for every outcome, including cancellation and swallowed errors.
                PerfCtr.stopMeasure("ImageSize: " + small + ", Resource:" + mImageResource, startMeasure);
            }
        });
    }

    /**
     * Posts go to a main-looper handler, so they are queued whether or not the view is attached.
     */
    @Override
    public boolean post(Runnable action) {
        return postDelayed(action, 0);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return mMainHandler.postDelayed(action, delayMillis);
    }

    /**
     * The flag keeps a second polling loop from starting.
     */
    protected void startVisibilityCheck() {
        if (!mVisibilityCheckerRunning) {
            this.post(this::checkVisibilityAndStartLoading);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn only while the view counts as visible.
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    public void setImageRemovable(boolean removable) {
        mImageRemovable = removable;
    }

    /**
     * Polls on the main thread. Example: view top at 2000 on a 1920-tall display with margin 100
     * gives top 1900, which intersects, so the view is visible.
     */
    protected synchronized void checkVisibilityAndStartLoading() {
        boolean visible;
        boolean noLongerVisible = false;
        this.getGlobalVisibleRect(mTrashRect);
        mTrashRect.set(mTrashRect.left - MAX_PREFETCH_DISTANCE, mTrashRect.top - MAX_PREFETCH_DISTANCE, mTrashRect.right + MAX_PREFETCH_DISTANCE, mTrashRect.bottom + MAX_PREFETCH_DISTANCE);
        visible = mTrashRect.intersect(mDisplayRect);
        if (visible != mVisible) {
            if (this.mCurrentImage != null) {
                if (visible) {
                    mImage.setImageBitmap(this.mCurrentImage);
                    mSaveDimensions = null;
                } else {
                    mImage.setImageDrawable(null);
                    // A removable image is recycled in a later main-thread task, after the
                    // ImageView has released it. Clearing mImageDimension forces a reload when the
                    // view becomes visible again.
                    if (mImageResource != 0 && mImageRemovable) {
                        Bitmap image = mCurrentImage;
                        this.post(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                image.reconfigure(1, 1, Bitmap.Config.ALPHA_8);
                            }
                            image.recycle();
                        });
                        mCurrentImage = null;
                        mImageDimension = null;
                    }
                    mSaveDimensions = new Point(getMeasuredWidth(), getMeasuredHeight());
                }
            } else {
                // This round of polling ends here because invalidateImage starts a fresh check.
                if (visible && mImageResource != 0 && mCurrentImage == null) {
                    noLongerVisible = true;
                    mVisibilityCheckerRunning = false;
                    invalidateImage();
                }
            }
            this.invalidate();
        }
        mVisible = visible;
        // Clearing the field ensures each thread is started at most once.
        if (mLoaderSmall != null && mVisible && mAttachedToWindow) {
            mLoaderSmall.start();
            mLoaderSmall = null;
        }
        // Polling stops when the view is visible and its image is not removable, because nothing
        // is left to drop. Otherwise it repeats every 20 ms while the view is attached.
        boolean implementContinuousCleanupCheck = !(mVisible && !mImageRemovable);
        if (mAttachedToWindow && implementContinuousCleanupCheck && !noLongerVisible) {
            mVisibilityCheckerRunning = true;
            this.postDelayed(this::checkVisibilityAndStartLoading, VISIBILITY_CHECK_INTERVAL);
        } else {
            mVisibilityCheckerRunning = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        startVisibilityCheck();
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        mLoaderThreads.interrupt();
        mImage.setImageBitmap(null);
        if (mCurrentImage != null) {
            AndroidBitmap.wrap(mCurrentImage).destroy();
        }
        mCurrentImage = null;
        mLoaderSmall = null;
        mLoaderBig = null;
        mImageDimension = null;
        mVisible = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Cleared before invalidateImage so the reload is always taken and the new loaders wait
        // for the next sized layout.
        mLayouted.set(false);
        super.onConfigurationChanged(newConfig);
        this.invalidateImage();
    }

    public void setOnImageLoaded(OnImageLoaded onImageLoaded) {
        mOnImageLoaded = onImageLoaded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures itself and its child to exactly the saved size, so the space stays reserved
        // after the bitmap has been dropped.
        if (!mVisible && mSaveDimensions != null) {
            mImage.measure(MeasureSpec.makeMeasureSpec(mSaveDimensions.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mSaveDimensions.y, MeasureSpec.EXACTLY));
            this.setMeasuredDimension(mSaveDimensions.x, mSaveDimensions.y);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
