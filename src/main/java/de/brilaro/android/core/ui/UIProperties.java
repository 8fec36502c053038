/*
 * Measures the device screen once into a process-wide singleton and exposes static helpers that
 * pick sizes, paddings, layout factors and button styling per screen size class. create(Builder)
 * builds the instance from the builder's context and button style, stores it and wakes waiting
 * threads. The size and style helpers all go through get(), which blocks until create has run, so
 * create must be called before any of them is used. The constructor measures the display diagonal
 * in inches, sorts it into one of four size classes, and converts fixed dip values to pixels with
 * the display density. postIfNeeded routes work to the main thread through a Handler bound to the
 * main looper, and AspectRatio matches the current width/height ratio against a few exact
 * fractions.
 */
package de.brilaro.android.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import de.brilaro.core.log.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper class to get the device specific properties, like screen size, etc.
 */
@SuppressWarnings("WeakerAccess")
public final class UIProperties {

    /**
     * Size classes are ordered from smallest to largest; IsScreenTablet relies on this order by
     * testing >= SCREEN_SIZE_TABLET_SMALL, so any new class must keep the tablet values at the
     * top.
     */
    private static int SCREEN_SIZE_SMALL_SMARTPHONE = 0;
    private static int SCREEN_SIZE_BIG_SMARTPHONE = 1;
    private static int SCREEN_SIZE_TABLET_SMALL = 2;
    private static int SCREEN_SIZE_TABLET_BIG = 3;

    /**
     * Base values in dip; the constructor turns them into pixels once, by multiplying with the
     * display density and truncating.
     */
    private static final int PADDING_DIP = 6;
    private static final int MARGIN_DIP = 9;
    private static final int MARGIN_MIN_DIP = 4;

    /**
     * Holds the single instance and also serves as the monitor for create's notifyAll and get's
     * wait, so both sides must lock this same object.
     */
    private static AtomicReference<UIProperties> mSingleton = new AtomicReference<>();

    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread whichever
     * thread posts them.
     */
    private final Handler mHandler;

    /**
     * One of the SCREEN_SIZE_* values, fixed at creation; a later change of the display does not
     * update it.
     */
    private final int mScreenSizeType;
    private final float mScreenSizeInch;
    private final int mUIMinComponentSize;

    private final float mDisplayDensity;
    private final int mUIWidthMinButton;

    private final int mPadding;
    private final int mMargin;
    private final int mMarginMin;
    private final ColorStateList mBtnActionTextColor;
    private final int mBtnActionBackgroundResId;
    private final Typeface mBtnActionTypeface;


    private UIProperties(Builder builder) {

        final DisplayMetrics metrics = getDisplayMetrics(builder.context);
        mScreenSizeInch = getScreenSize(metrics);
        // Checks run from the largest class down, so each test only needs a lower bound: a 7.0
        // inch screen fails > 8.5, passes >= 6.5 and becomes SCREEN_SIZE_TABLET_SMALL, while 4.0
        // inch falls through to the small smartphone class.
        if (isScreenBigTabletSize(mScreenSizeInch)) {
            mScreenSizeType = SCREEN_SIZE_TABLET_BIG;
        } else if (isScreenTabletSize(mScreenSizeInch)) {
            mScreenSizeType = SCREEN_SIZE_TABLET_SMALL;
        } else if (isScreenBigSmartphoneSize(mScreenSizeInch)) {
            mScreenSizeType = SCREEN_SIZE_BIG_SMARTPHONE;
        } else {
            mScreenSizeType = SCREEN_SIZE_SMALL_SMARTPHONE;
        }

        mDisplayDensity = metrics.density;

        // The casts truncate: at density 2.75, 48 dip gives 132 pixels and 100 dip gives 275.
        mUIMinComponentSize = (int) (48 * mDisplayDensity);
        mUIWidthMinButton = (int) (100f * mDisplayDensity);

        // Same truncation here: at density 2.75, 6 dip is 16.5 and is stored as 16 pixels.
        mPadding = (int) (mDisplayDensity * PADDING_DIP);
        mMargin = (int) (mDisplayDensity * MARGIN_DIP);
        mMarginMin = (int) (mDisplayDensity * MARGIN_MIN_DIP);

        mBtnActionTextColor = builder.btnActionTextColor;
        mBtnActionBackgroundResId = builder.btnActionBackgroundResId;
        mBtnActionTypeface = builder.btnActionTypeface;

        // Created once here so postIfNeeded can post from any thread without building its own
        // handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Compares thread identity only and does not touch the singleton, so it works before create
     * has been called.
     */
    public static boolean isMainThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Checks if the current thread is the main thread and in this case executes the runnable directly.
     * If the current thread is NOT the main thread, the runnable is posted into the main looper queue.
     *
     * @param runnable the runnable to execute
     * @return false if the runnable will be executed directly (in the current thread), otherwise true
     */
    public static boolean postIfNeeded(Runnable runnable) {
        // Off the main thread this needs the singleton and can block in get() until create has
        // run; on the main thread the runnable runs synchronously and the singleton is not
        // touched.
        if (!isMainThread()) {
            UIProperties.get().mHandler.post(runnable);
            return true;
        }
        runnable.run();
        return false;
    }

    /**
     * Diagonal in inches from the pixel counts divided by each axis's physical dpi: 1080 by 1920
     * at 440 dpi gives 2.45 and 4.36 inches, a diagonal of about 5.0, which is a big smartphone.
     */
    private static float getScreenSize(DisplayMetrics dm) {

        float xInches = dm.widthPixels / dm.xdpi;
        float yInches = dm.heightPixels / dm.ydpi;

        return (float) Math.sqrt(xInches * xInches + yInches * yInches);
    }

    /**
     * Returns a display metric object of type DisplayMetrics
     *
     * @param context Application context
     * @return object of DisplayMetrics
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {

        // Reads the default display's metrics through the window service, so the context must be
        // able to supply a WindowManager.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @SuppressLint("DefaultLocale")
    private String getDebugScreenInfo(Context context) {

        // Recomputes the label from the stored diagonal with the same thresholds as the
        // constructor, so it always agrees with mScreenSizeType.
        final String screenSizeType;
        if (isScreenBigTabletSize(mScreenSizeInch)) {
            screenSizeType = "Big Tablet";
        } else if (isScreenTabletSize(mScreenSizeInch)) {
            screenSizeType = "Small Tablet";
        } else if (isScreenBigSmartphoneSize(mScreenSizeInch)) {
            screenSizeType = "Big Smartphone";
        } else {
            screenSizeType = "Small Smartphone";
        }

        // Measures the display again, so the "now" size can differ from the size at creation; 2.54
        // converts inches to centimetres.
        final DisplayMetrics metrics = getDisplayMetrics(context);
        float screenSize = getScreenSize(metrics);

        return "Screen Size at App start: " + String.format("%.2f", mScreenSizeInch) + " inch (" +
                String.format("%.2f", mScreenSizeInch * 2.54f) + " cm)\nScreen Size now: " +
                String.format("%.2f", screenSize) + " inch (" + String.format("%.2f", screenSize * 2.54f) +
                " cm)\nScreen Size Type: " + screenSizeType + "\n";
    }

    /**
     * Together the thresholds give: above 8.5 big tablet, 6.5 to 8.5 small tablet, 4.4 up to below
     * 6.5 big smartphone, below 4.4 small smartphone; exactly 8.5 is a small tablet because only
     * this test is strict.
     */
    private static boolean isScreenBigTabletSize(float screenSize) {
        return screenSize > 8.5;
    }

    private static boolean isScreenTabletSize(float screenSize) {
        return screenSize >= 6.5;
    }

    private static boolean isScreenBigSmartphoneSize(float screenSize) {
        return screenSize >= 4.4;
    }

    /**
     * Truncates toward zero, so 1.5 dip at density 1.5 gives 2 pixels, not 2.25 rounded.
     */
    public static int dipToPix(float dip) {

        return (int) (dip * UIProperties.get().mDisplayDensity);
    }

    /**
     * Two-way choice: both tablet classes take tablet_dip and both smartphone classes take
     * smartphone_dip.
     */
    public static int dipToPix(float tablet_dip, float smartphone_dip) {

        if (IsScreenTablet()) {
            return dipToPix(tablet_dip);
        }

        return dipToPix(smartphone_dip);
    }

    public static int dipToPix(float bigTablet_dip, float tablet_dip, float smartphone_dip) {

        if (IsScreenTabletBig()) {
            return dipToPix(bigTablet_dip);
        }
        if (IsScreenTabletSmall()) {
            return dipToPix(tablet_dip);
        }

        return dipToPix(smartphone_dip);
    }

    /**
     * The big smartphone value comes before the small one in the parameter list but is the
     * fall-through case, chosen only after the other three classes are ruled out.
     */
    public static int dipToPix(float bigTablet_dip, float tablet_dip, float smartphone_dip, float smallSmartphone_dip) {

        if (IsScreenTabletBig()) {
            return dipToPix(bigTablet_dip);
        }
        if (IsScreenTabletSmall()) {
            return dipToPix(tablet_dip);
        }
        if (IsScreenSmallSmartphone()) {
            return dipToPix(smallSmartphone_dip);
        }

        return dipToPix(smartphone_dip);
    }

    /**
     * Same selection as the dipToPix overloads, but the values are already pixels and are returned
     * unchanged.
     */
    public static int pix(int tablet_px, int smartphone_px) {

        if (IsScreenTablet()) {
            return tablet_px;
        }

        return smartphone_px;
    }

    public static int pix(int bigTablet_px, int tablet_px, int smartphone_px) {

        if (IsScreenTabletBig()) {
            return bigTablet_px;
        }
        if (IsScreenTabletSmall()) {
            return tablet_px;
        }

        return smartphone_px;
    }

    public static int pix(int bigTablet_px, int tablet_px, int smartphone_px, int smallSmartphone_px) {

        if (IsScreenTabletBig()) {
            return bigTablet_px;
        }
        if (IsScreenTabletSmall()) {
            return tablet_px;
        }
        if (IsScreenSmallSmartphone()) {
            return smallSmartphone_px;
        }

        return smartphone_px;
    }

    /**
     * The pt overloads return the chosen number as given, with no density scaling.
     */
    public static float pt(float tablet_pt, float smartphone_pt) {

        if (IsScreenTablet()) {
            return tablet_pt;
        }

        return smartphone_pt;
    }

    public static float pt(float bigTablet_pt, float tablet_pt, float smartphone_pt) {

        if (IsScreenTabletBig()) {
            return bigTablet_pt;
        }
        if (IsScreenTabletSmall()) {
            return tablet_pt;
        }

        return smartphone_pt;
    }

    /**
     * Parameter naming: smartphone = big smartphone, smallSmartphone = small smartphone
     */
    public static float pt(float bigTablet_pt, float tablet_pt, float smartphone_pt, float smallSmartphone_pt) {

        if (IsScreenTabletBig()) {
            return bigTablet_pt;
        }
        if (IsScreenTabletSmall()) {
            return tablet_pt;
        }
        if (IsScreenSmallSmartphone()) {
            return smallSmartphone_pt;
        }

        return smartphone_pt;
    }

    /**
     * Keeps the fraction: 0.5 dip at density 1.5 gives 0.75 here, where dipToPix would give 0.
     */
    public static float dipToSubPix(float dip) {

        return dip * UIProperties.get().mDisplayDensity;
    }

    /**
     * Also truncates, so a round trip can lose a unit: at density 1.5, 3 dip becomes 4 pixels (4.5
     * truncated), and 4 pixels come back as 2 dip (2.67 truncated).
     */
    public static int pixToDip(float pix) {

        return (int) (pix / UIProperties.get().mDisplayDensity);
    }

    public static boolean IsScreenSmallSmartphone() {
        return UIProperties.get().mScreenSizeType == SCREEN_SIZE_SMALL_SMARTPHONE;
    }

    /**
     * True for both smartphone classes, so with four classes it is the exact opposite of
     * IsScreenTablet.
     */
    public static boolean IsScreenSmarphone() {
        return UIProperties.get().mScreenSizeType == SCREEN_SIZE_BIG_SMARTPHONE ||
                UIProperties.get().mScreenSizeType == SCREEN_SIZE_SMALL_SMARTPHONE;
    }

    public static boolean IsScreenTablet() {
        return UIProperties.get().mScreenSizeType >= SCREEN_SIZE_TABLET_SMALL;
    }

    public static boolean IsScreenTabletSmall() {
        return UIProperties.get().mScreenSizeType == SCREEN_SIZE_TABLET_SMALL;
    }

    public static boolean IsScreenTabletBig() {
        return UIProperties.get().mScreenSizeType == SCREEN_SIZE_TABLET_BIG;
    }

    public static String GetDebugScreenSize(Context context) {
        return UIProperties.get().getDebugScreenInfo(context);
    }

    public static int GetMinSize() {
        return UIProperties.get().mUIMinComponentSize;
    }

    public static int GetPadding() {
        return UIProperties.get().mPadding;
    }

    public static int GetMargin() {
        return UIProperties.get().mMargin;
    }

    public static int GetMarginMin() {
        return UIProperties.get().mMarginMin;
    }

    /**
     * Dialogs get a smaller share of the width than full views on the same device: 0.8 against 0.9
     * on smartphones, 0.6 against 0.8 on tablets.
     */
    public static float GetWidthFactor(boolean isDialog) {
        if (isDialog) {
            return IsScreenSmarphone() ? 0.8f : 0.6f;
        } else {

            return IsScreenSmarphone() ? 0.9f : 0.8f;
        }
    }

    /**
     * Here the order is reversed, dialogs get the larger share of the height: 0.9 against 0.8 on
     * smartphones, 0.8 against 0.6 on tablets.
     */
    public static float GetHeightFactor(boolean isDialog) {
        if (isDialog) {
            return IsScreenSmarphone() ? 0.9f : 0.8f;
        } else {

            return IsScreenSmarphone() ? 0.8f : 0.6f;
        }
    }

    /**
     * Returns the singleton, blocking until {@link #create(Builder)} has been called.
     */
    public static UIProperties get() {

        // Fast path without locking once the instance exists.
        UIProperties ni = mSingleton.get();
        if (ni != null) {
            return ni;
        }

        synchronized (mSingleton) {

            // The loop rechecks after every wake-up because wait can also return spuriously; an
            // interrupt does not end the wait, as the exception is caught and the loop waits
            // again.
            while ((ni = mSingleton.get()) == null) {
                try {
                    mSingleton.wait();
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }

        return ni;
    }

    public static Interpolator GetAnimationInterpolator() {
        // Returns a new instance on each call.
        return new DecelerateInterpolator();
    }

    public static long GetAnimationDuration() {
        return 200;
    }

    public static void SetDefaultSettingsAnimation(Animation animation) {
        animation.setDuration(UIProperties.GetAnimationDuration());
        animation.setInterpolator(UIProperties.GetAnimationInterpolator());
    }

    /**
     * The background is set only for a positive resource id, so the builder's default of -1 leaves
     * the view's own background; text color and typeface apply only to TextView and its subclasses
     * such as Button.
     */
    public static void GetDefaultSettingsBtnAction(View view) {
        UIProperties prop = get();
        view.setMinimumWidth(prop.mUIWidthMinButton);
        if (prop.mBtnActionBackgroundResId > 0) {
            view.setBackgroundResource(prop.mBtnActionBackgroundResId);
        }
        if (view instanceof TextView) {
            TextView tv = ((TextView) view);
            tv.setTextColor(prop.mBtnActionTextColor);
            tv.setTypeface(prop.mBtnActionTypeface);
        }
    }

    public static ColorStateList GetBtnActionTextColor() {
        return get().mBtnActionTextColor;
    }

    public static Typeface GetBtnActionTypeface() {
        return get().mBtnActionTypeface;
    }

    public static int GetBtnActionBackgroundResId() {
        return get().mBtnActionBackgroundResId;
    }

    public static float getAspectRatioValue(Context context) {

        // Uses the given context's current resource metrics, not those captured at creation, so
        // orientation matters: a portrait 1080 by 1920 screen gives 0.5625 and matches none of the
        // landscape ratios.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return ((float) metrics.widthPixels / metrics.heightPixels);
    }

    public static class Builder {

        private final Context context;
        /**
         * -1 means no background, as GetDefaultSettingsBtnAction applies only ids above zero.
         */
        private int btnActionBackgroundResId = -1;
        private ColorStateList btnActionTextColor;
        private Typeface btnActionTypeface = Typeface.DEFAULT_BOLD;

        public Builder(Context a_context) {
            // ColorStateList uses the first entry whose states match, so an enabled and pressed
            // view gets BLACK from the first entry.
            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed} // pressed
            };

            final int[] colors = new int[]{
                    Color.BLACK,
                    Color.RED,
                    Color.GREEN,
                    Color.BLUE
            };
            context = a_context;
            btnActionTextColor = new ColorStateList(states, colors);
        }

        /**
         * Takes the given color list as is; typeface stays DEFAULT_BOLD and no background is
         * applied unless the setters change them.
         */
        public Builder(Context a_context, ColorStateList a_btnActionTextColor) {
            context = a_context;
            btnActionTextColor = a_btnActionTextColor;
        }

        public ColorStateList getBtnActionTextColor() {
            return btnActionTextColor;
        }

        public Builder setBtnActionTextColor(ColorStateList a_btnActionTextColor) {
            btnActionTextColor = a_btnActionTextColor;
            return this;
        }

        public int getBtnActionBackgroundResId() {
            return btnActionBackgroundResId;
        }

        public Builder setBtnActionBackgroundResId(int a_btnActionBackgroundResId) {
            btnActionBackgroundResId = a_btnActionBackgroundResId;
            return this;
        }

        public Typeface getBtnActionTypeface() {
            return btnActionTypeface;
        }

        public Builder setBtnActionTypeface(Typeface a_btnActionTypeface) {
            btnActionTypeface = a_btnActionTypeface;
            return this;
        }
    }

    public static enum AspectRatio {

        ASPECT_RATIO_4_3(4, 3), ASPECT_RATIO_16_9(16, 9),
        ASPECT_RATIO_16_10(16, 10), OTHER(0, 0);

        private int width;
        private int height;
        private float ratio;

        private AspectRatio(int width, int height) {
            this.width = width;
            this.height = height;

            // OTHER has height 0, so its ratio is set to -1 instead of dividing by zero; a real
            // width/height ratio is positive and never equals it.
            if (height != 0) {
                this.ratio = (float) width / (float) height;
            } else {
                this.ratio = -1;
            }

        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getRatio() {
            return ratio;
        }
    }

    /**
     * Only the first call builds an instance; later calls log a warning and return the existing
     * one, ignoring their builder. notifyAll releases threads blocked in get().
     */
    public static synchronized UIProperties create(Builder a_constructorBuilder) {

        synchronized (mSingleton) {

            if (mSingleton.get() != null) {
                Log.w(UIProperties.class, "UIPorperties has been already created!");
                return mSingleton.get();
            } else {
                mSingleton.set(new UIProperties(a_constructorBuilder));
                mSingleton.notifyAll();
            }
        }

        return mSingleton.get();
    }

    public static AspectRatio getAspectRatio(Context context) {
        float aspectRatio = getAspectRatioValue(context);

        // Exact float comparison: 1920 by 1080 landscape divides to the same float as 16/9 and
        // 2560 by 1600 matches 16/10 exactly, but any ratio off by a pixel falls through to OTHER.
        if (aspectRatio == AspectRatio.ASPECT_RATIO_4_3.getRatio()) {
            return AspectRatio.ASPECT_RATIO_4_3;
        } else if (aspectRatio == AspectRatio.ASPECT_RATIO_16_9.getRatio()) {
            return AspectRatio.ASPECT_RATIO_16_9;
        } else if (aspectRatio == AspectRatio.ASPECT_RATIO_16_10.getRatio()) {
            return AspectRatio.ASPECT_RATIO_16_10;
        }

        return AspectRatio.OTHER;
    }
}
