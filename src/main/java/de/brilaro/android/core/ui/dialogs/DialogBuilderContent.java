package de.brilaro.android.core.ui.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.math.Vec2i;

/**
 * This builder is used to popup a content using a dialog, a content can be a simple message, a selection of list items or
 * input fields.See the corresponding extended builder methods.
 * The main difference to {@link DialogBuilderMessage} is, that an implementation must support this case, that the content
 * cannot be shown using a standard android alertdialog (i.e. no rounded corners, no dragging).
 */
public interface DialogBuilderContent extends DialogBuilder {
    /**
     * Returns a DialogContent rather than a plain Dialog, so callers of a content builder get the
     * narrower type.
     */
    DialogContent create();

    /**
     * Set the content to be shown using the given android view. Will be put into a scrollbar if not disabled.
     *
     * @param contentView content view
     * @throws NullPointerException if contentView is null
     */
    DialogBuilderContent setContent(View contentView, int option);

    /**
     * Sets the title of the dialog as resource id.
     *
     * @param titleRes Resource id of title
     */
    DialogBuilderContent setTitle(int titleRes);

    /**
     * Sets the title of the dialog.
     *
     * @param title Title of the Dialog.
     * @throws NullPointerException if title is null
     */
    DialogBuilderContent setTitle(TextRes title);

    /**
     * Sets the title of the dialog.
     *
     * @param title Title of the Dialog.
     * @throws NullPointerException if title is null
     */
    DialogBuilderContent setTitle(CharSequence title);

    /**
     * Shows a button which reports its clicks to a plain android {@link View.OnClickListener}.
     * @param buttonLabel The text of the Button as {@link TextRes}
     * @param listener    The {@link View.OnClickListener} for the button.
     * @return The builder itself for further modifications.
     */
    DialogBuilderContent addButton(TextRes buttonLabel, View.OnClickListener listener);

    /**
     * Shows positive button and add the OnClickListener.
     * @param buttonLabel The text of the Button as {@link TextRes}
     * @param listener    The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButton(TextRes buttonLabel, OnClickListener listener);

    /**
     * Shows a positive button with the string "OK" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonOk(OnClickListener listener);

    /**
     * Shows a positive button with the string "OK" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonOk(OnClickListener listener, RefObject<Button> retButton);

    /**
     * Shows a positive button add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonYes(OnClickListener listener);

    /**
     * Shows a positive button add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonYes(OnClickListener listener, RefObject<Button> retButton);

    /**
     * Shows a positive button add the OnClickListener.
     * @param buttonLabel The text of the Button as {@link TextRes}
     * @param listener    The {@link OnClickListener} for the button.
     * @param retButton Return the button that will be generated
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButton(TextRes buttonLabel, OnClickListener listener, RefObject<Button> retButton);

    /**
     * Shows a positive button with the string "next" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonNext(OnClickListener listener);

    /**
     * Shows a positive button with the string "next" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonNext(OnClickListener listener, RefObject<Button> retButton);

    /**
     * Shows a positive button with the string "cancel" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonCancel(OnClickListener listener);

    /**
     * Shows a positive button with the string "cancel" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonCancel(OnClickListener listener, RefObject<Button> retButton);

    /**
     * Shows a positive button with the string "back" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonBack(OnClickListener listener);

    /**
     * Shows a positive button with the string "no" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonNo(OnClickListener listener);

    /**
     * Shows a positive button with the string "no" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonNo(OnClickListener listener, RefObject<Button> retButton);


    /**
     * Shows a positive button with the string "back" and add the OnClickListener.
     * @param listener The {@link OnClickListener} for the button.
     * @return The builder itself for further modifications.
     * @throws NullPointerException if listener is null
     */
    DialogBuilderContent addButtonBack(OnClickListener listener, RefObject<Button> retButton);

    /**
     * Defines the relative reference point from where the dialog is shown. The meaning depends on the implementation. This
     * is usually combined with {@link #setAnchor(android.view.View, LocToAnchor)}.
     * @param reference may be null
     */
    DialogBuilderContent setAnchor(View reference);

    /**
     * Defines an absolute position where the dialog should go to. The meaning depends on the implementation. This
     * is usually combined with {@link #setAnchor(android.view.View)}.
     * @param absLoc Absolute screen position coordinate
     */
    DialogBuilderContent setAnchor(View reference, LocToAnchor absLoc);

    /**
     * No scrollable container shall be used. This is usually worse then offering a scrollable container.
     */
    DialogBuilderContent disableScrollView();

    /**
     * By default, no horizontal scroll bar is enabled (which makes sense for a dialog). You can enable this feature
     * here.
     */
    DialogBuilderContent enableScrollViewHorizontal();

    /**
     * Moves the title into the same scroll container as the content, so it scrolls away with it
     * instead of staying fixed.
     */
    DialogBuilderContent putTitleIntoScrollView();

    /**
     * Moves the buttons into the scroll container, so with long content they may only be reachable
     * by scrolling.
     */
    DialogBuilderContent putButtonsIntoScrollView();

    /**
     * Same as the two-argument variant but without an option value.
     */
    DialogBuilderContent setContent(View contentView);

    /**
     * Turns the parent's measure specs into the width and height specs for the dialog; each min or
     * max getter may return null for no limit.
     */
    interface SizeSpec {
        Vec2i getSpec(Context context, int widthMeasureSpec, int heightMeasureSpec);

        Integer getContentMinWidth();

        Integer getContentMinHeight();

        Integer getContentMaxWidth();

        Integer getContentMaxHeight();
    }

    /**
     * The spec decides the measured size of the dialog; see SizeSpecDlg for the bundled rules.
     */
    DialogBuilderContent setSizeSpec(SizeSpec sizeSpec);

    /**
     * Applies an additional padding to the content view.
     * <p/>
     * Default padding/margin:<br/>
     * Title: 10dp padding.<br/>
     * Message: 10dp padding.<br/>
     * <p/>
     * Custom content view: the content view will be put into a scroll view. Its content usually should decide how it
     * integrates with its environment and not vice versa. However, it may not always nicely work. No padding is applied
     * then. You can use this method to apply an additional padding to the root container.
     */
    DefaultDialogBuilderContent setContentPadding(int padding);

    /**
     * Every factory sets only the fields it names and leaves the rest null, so specs cannot be
     * combined through the factories; only the min setters can add values afterwards.
     */
    class SizeSpecDlg implements SizeSpec {

        /**
         * When set, this overrides any width max: the width becomes an exact fraction of the
         * display width.
         */
        private Float mWeightWidth;

        private Integer mContentWidthMin;
        private Integer mContentHeightMin;

        private Integer mContentWidthMax;
        private Integer mContentHeightMax;

        /**
         * Private so instances only come from the static factories.
         */
        private SizeSpecDlg() {
        }

        /**
         * The computed size request is always the given percentage of the display width. The height and all other attributes
         * are ignored usually
         */
        public static SizeSpecDlg weightWidth(float weight) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mWeightWidth = weight;
            return ss;
        }

        public static SizeSpecDlg contentMinWidth(int w) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMin = w;
            return ss;
        }

        public static SizeSpecDlg contentMinHeight(int h) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentHeightMin = h;
            return ss;
        }

        public static SizeSpecDlg contentMaxWidth(int w) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMax = w;
            return ss;
        }

        public static SizeSpecDlg contentMaxHeight(int h) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentHeightMax = h;
            return ss;
        }

        public static SizeSpecDlg contentMaxWidthHeight(int w, int h) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMax = w;
            ss.mContentHeightMax = h;
            return ss;
        }

        /**
         * The minimum is fixed in pixels at creation time; it is not recomputed on rotation.
         * Example: weight 0.5 on a 1080 px display gives 540.
         */
        public static SizeSpecDlg contentMinWidthWeight(Context context, float weight) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMin = (int) (weight * getDisplayWidth(context));
            return ss;
        }

        /**
         * Fixed in pixels when created. Example: weight 0.8 on 1080 px gives 864, which getSpec
         * still caps at 90 % (972).
         */
        public static SizeSpecDlg contentMaxWidthWeight(Context context, float weight) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMax = (int) (weight * getDisplayWidth(context));
            return ss;
        }

        /**
         * Both limits are fixed in pixels when created, from the display width and height
         * respectively.
         */
        public static SizeSpecDlg contentMaxWidthHeightWeight(Context context, float weightW, float weightH) {
            SizeSpecDlg ss = new SizeSpecDlg();
            ss.mContentWidthMax = (int) (weightW * getDisplayWidth(context));
            ss.mContentHeightMax = (int) (weightH * getDisplayHeight(context));
            return ss;
        }

        public void setContentMinWidth(Integer contentWidthMin) {
            mContentWidthMin = contentWidthMin;
        }

        public void setContentMinHeight(Integer contentHeightMin) {
            mContentHeightMin = contentHeightMin;
        }

        @Override
        @TargetApi(13)
        public Vec2i getSpec(Context context, int widthMeasureSpec, int heightMeasureSpec) {

            // The width is always derived from the display and never from widthMeasureSpec, which
            // is ignored.
            int pixelWidth = getDisplayWidth(context);
            final int widthSpec;
            final int heightSpec;
            final int maxW;
            final int maxH;
            // EXACTLY forces the width. Example: weight 0.75 on 1080 px gives exactly 810 px, even
            // beyond the 90 % cap used below.
            if (mWeightWidth != null) {
                maxW = (int) (pixelWidth * mWeightWidth);
                widthSpec = View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.EXACTLY);
            } else {
                if (mContentWidthMax != null) {
                    // The content max is never allowed past 90 % of the display width. Example:
                    // max 2000 on 1080 px gives AT_MOST 972.
                    int defaultMax = (int) (pixelWidth * 0.9f);
                    int contentWidthMax = mContentWidthMax;
                    maxW = Math.min(contentWidthMax, defaultMax);
                    widthSpec = View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST);
                } else {
                    // With no width limit, the dialog may still take at most 90 % of the display
                    // width.
                    maxW = (int) (pixelWidth * 0.9f);
                    widthSpec = View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST);
                }

            }

            // Height is capped by the parent's size and by the content max when present, always as
            // AT_MOST. Example: parent 1500, max 600 gives AT_MOST 600.
            if (mContentHeightMax != null) {
                maxH = View.MeasureSpec.getSize(heightMeasureSpec);
                heightSpec = View.MeasureSpec.makeMeasureSpec(Math.min(mContentHeightMax, maxH), View.MeasureSpec.AT_MOST);
            } else {
                maxH = View.MeasureSpec.getSize(heightMeasureSpec);

                heightSpec = View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST);
            }

            // Both values are encoded measure specs, not plain pixel sizes.
            return new Vec2i(widthSpec, heightSpec);
        }

        @Override
        public Integer getContentMinHeight() {
            return mContentHeightMin;
        }

        @Override
        public Integer getContentMaxWidth() {
            return mContentWidthMax;
        }

        @Override
        public Integer getContentMaxHeight() {
            return mContentHeightMax;
        }

        @Override
        public Integer getContentMinWidth() {
            return mContentWidthMin;
        }

        @TargetApi(13)
        private static int getDisplayWidth(Context context) {
            // The size is the size of the default display, not of the window hosting the dialog.
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // getSize only exists from API 13; older versions fall back to the deprecated
            // getWidth.
            if (API.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                d.getSize(size);
                return size.x;
            } else {
                return d.getWidth();
            }
        }

        @TargetApi(13)
        private static int getDisplayHeight(Context context) {
            // Same API 13 split as getDisplayWidth, applied to the height.
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (API.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                d.getSize(size);
                return size.y;
            } else {
                return d.getHeight();
            }
        }
    }
}
