/*
 * Hosts up to four icon child views, made on demand by a subclass through createIco, above a text
 * view, plus an info button that is shown only in the error state. onMeasure measures the text
 * first, sizes the icons from the height left over, and computes where the selection and
 * loading-spinner bitmaps go. onLayout then places the icons by count, the text at the bottom and
 * the info button centred over the icon area. The spinner and selection are drawn in
 * onDrawForeground from API 23 on and in onDraw before that. The state set through
 * setStateLoading, setStateOk or setStateError decides what is drawn and whether the info button
 * shows.
 */
package de.brilaro.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.Optional;

/**
 * Lays out up to 4 icons with one text under them. A single icon is centered above the text, otherwise the icons
 * are arranged in a two column grid.
 */
abstract public class ViewIcosText<Ico extends View> extends ViewGroup implements DnDAbleView {

    /**
     * Decoded on the first constructor call and then shared by every instance;
     * setBitmapSelection(null) falls back to it.
     */
    private static Bitmap mDefaultBitmapSelection;

    /**
     * Filled in onLayout with the area the icons cover, or a reserved square when there are none;
     * subclasses read it through getIconRect.
     */
    private final Rect mIconRect = new Rect();
    /**
     * Set in onMeasure to a small square near the top right of the view.
     */
    protected Rect mDstSelection = new Rect();
    /**
     * Region of mBitmapSelection that is drawn; it covers the whole bitmap unless
     * setBitmapSelection was given a src rect.
     */
    private Rect mSrcSelection;

    /**
     * Changed only through setState, which also switches the info button between VISIBLE and GONE.
     */
    private State mState = State.EMPTY;
    /**
     * Shared spinner bitmap, decoded once like the default selection; drawn only in State.LOADING.
     */
    private static Bitmap mBitmapLoading;
    protected Rect mSrcLoading = new Rect();
    protected Rect mDstLoading = new Rect();

    /**
     * Kept here rather than in View's selected flag; it only decides whether the selection bitmap
     * is drawn.
     */
    private boolean mIsSelected;
    private Bitmap mBitmapSelection;
    /**
     * Gap between the icon area and the text; onMeasure and onLayout both subtract it, so the icon
     * sizes and positions agree.
     */
    private int mPaddingIconText = UIProperties.dipToPix(1f);
    /**
     * Gap between neighbouring icons in the two-column grid, used in both measuring and layout.
     */
    private final int mPaddingInBetween = UIProperties.dipToPix(1f);

    /**
     * Holds only the error from the last setStateError call; the info button shows its first
     * entry.
     */
    private List<Err> mError;

    /**
     * Icons in creation order; the position in the list is the position in the grid. getIco keeps
     * the size between 0 and 4.
     */
    private List<Ico> mIcos;
    private TextView mViewText;
    private ImageButton mInfoBtn;

    protected enum State {
        EMPTY,
        LOADING,
        OK,
        ERROR
    }

    /**
     * Measured width of the text view, or 0 if it is not visible.
     */
    private int getTextViewWidth() {
        if (mViewText.getVisibility() == VISIBLE) {
            return mViewText.getMeasuredWidth();
        }
        return 0;
    }

    /**
     * Also returns 0 when the text is INVISIBLE, so all layout math treats any hidden text as
     * taking no height.
     */
    private int getTextViewHeight() {
        if (mViewText.getVisibility() == VISIBLE) {
            return mViewText.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * Create our icon/text view group.
     *
     * @param context
     */
    @SuppressWarnings("deprecation")
    public ViewIcosText(Context context, int lines) {
        // lines sets how many text lines the label gets; 1 or less makes it single-line.
        super(context);

        setBackgroundDrawable(StaticResourceCache.getDrawable(getContext(), R.drawable.image_text_background));
        setWillNotDraw(false); //we draw the loading spinner and the selection ourselves
        mIcos = new ArrayList<>();
        mViewText = new TextView(context);
        mViewText.setGravity(Gravity.CENTER);

        mViewText.setLines(lines);
        // Middle ellipsizing is only turned on above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mViewText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        addView(mViewText);

        // Below Jelly Bean the text is always single-line; otherwise only when one line or fewer
        // is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mViewText.setSingleLine();
        } else {
            if (lines <= 1 || mViewText.getMaxLines() <= 1) {
                mViewText.setSingleLine();
            }
        }

        // default static bitmap selection will never change, don't waste any memory
        if (mDefaultBitmapSelection == null) {
            mDefaultBitmapSelection = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_selection);
        }
        mBitmapSelection = mDefaultBitmapSelection;

        if (mBitmapLoading == null) {
            // Same sharing as the selection bitmap: one decode serves all instances.
            mBitmapLoading = BitmapFactory.decodeResource(context.getResources(), R.drawable.spinner_76_inner_holo);
        }
        // By default the whole selection bitmap is drawn.
        mSrcSelection = new Rect(0, 0, mBitmapSelection.getWidth(), mBitmapSelection.getHeight());

        // The info button is added after the text view, and getIco brings it to the front after
        // each icon is added, so it stays the topmost child.
        mInfoBtn = new AppCompatImageButton(context);

        mInfoBtn.setBackgroundDrawable(StaticResourceCache.getDrawable(getContext(), R.drawable.viewimage_btn_info));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInfoBtn.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        mInfoBtn.setVisibility(GONE);
        mInfoBtn.setAlpha(0.9f);
        addView(mInfoBtn);
        // A click does nothing unless the view is in the error state with at least one stored
        // error; only the first error is shown.
        mInfoBtn.setOnClickListener(view -> {
            if (mState == State.ERROR && mError != null && mError.size() > 0) {
                Dlg.fixShowError(getContext(), mError.get(0), Optional.none());
            }
        });
    }

    /**
     * mark as selected or not
     */
    @Override
    public void setSelected(boolean isSelected) {
        // An unchanged value returns early, so no redundant redraw is requested.
        if (isSelected == mIsSelected) {
            return;
        }
        mIsSelected = isSelected;
        invalidate();
    }


    /**
     * Number of icons currently hosted.
     */
    public int getIcoCount() {
        return mIcos.size();
    }

    /**
     * Hides the text view so only the icons are shown.
     */
    public void disableViewText() {
        mViewText.setVisibility(GONE);
    }

    /**
     * Every branch anchors the icons so their bottom edge sits mPaddingIconText above the text.
     * Example with height and width 300, a 40 px text, no padding and both 1dp gaps as 3 px: one
     * icon is 257 square, placed at left 150-128=22 and top 300-40-257-3=0.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // align the icon layouts
        switch (mIcos.size()) {
            case 1: {
                View v0 = mIcos.get(0); //these icons are using a strict measure by its parent
                int l0 = getMeasuredWidth() / 2 - v0.getMeasuredWidth() / 2;
                int t0 = getMeasuredHeight()
                        - getTextViewHeight()
                        - v0.getMeasuredHeight()
                        - getPaddingBottom()
                        - mPaddingIconText;
                int r0 = l0 + v0.getMeasuredWidth();
                int b0 = t0 + v0.getMeasuredHeight();

                mIconRect.set(l0, t0, r0, b0);

                v0.layout(l0, t0, r0, b0);
            }
            break;

            // Two icons sit side by side. The whole pair, two icon widths plus one gap, is centred
            // horizontally, and that span becomes mIconRect.
            case 2: {
                View v0 = mIcos.get(0); //these icons are using a strict measure by its parent
                int l0 = getMeasuredWidth() / 2 - ((v0.getMeasuredWidth() * 2) + mPaddingInBetween) / 2;
                int t0 = getMeasuredHeight()
                        - getTextViewHeight()
                        - v0.getMeasuredHeight()
                        - getPaddingBottom()
                        - mPaddingIconText;
                int r0 = l0 + v0.getMeasuredWidth() * 2 + mPaddingInBetween;
                int b0 = t0 + v0.getMeasuredHeight();

                mIconRect.set(l0, t0, r0, b0);

                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
                l0 += v0.getMeasuredWidth() + mPaddingInBetween;

                v0 = mIcos.get(1); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());


            }
            break;

            // The first icon takes the full-height left column. The right column holds icon 1 on
            // top and icon 2 one icon height plus a gap lower. mIconRect uses the first icon's
            // height.
            case 3: {
                View v0 = mIcos.get(0); //these icons are using a strict measure by its parent
                int l0 = getMeasuredWidth() / 2 - ((v0.getMeasuredWidth() * 2) + mPaddingInBetween) / 2;
                int t0 = getMeasuredHeight()
                        - getTextViewHeight()
                        - v0.getMeasuredHeight()
                        - getPaddingBottom()
                        - mPaddingIconText;
                int r0 = l0 + v0.getMeasuredWidth() * 2 + mPaddingInBetween;
                int b0 = t0 + v0.getMeasuredHeight();

                mIconRect.set(l0, t0, r0, b0);

                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
                l0 += v0.getMeasuredWidth() + mPaddingInBetween;

                v0 = mIcos.get(1); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
                t0 += v0.getMeasuredHeight() + mPaddingInBetween;

                v0 = mIcos.get(2); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
            }
            break;

            // A 2x2 grid, so the top subtracts two icon rows and one gap. The left edge is reset
            // for the second row, which starts one icon height plus a gap lower.
            case 4: {
                View v0 = mIcos.get(0); //these icons are using a strict measure by its parent
                int l0 = getMeasuredWidth() / 2 - ((v0.getMeasuredWidth() * 2) + mPaddingInBetween) / 2;
                int t0 = getMeasuredHeight()
                        - getTextViewHeight()
                        - v0.getMeasuredHeight() * 2
                        - mPaddingInBetween
                        - getPaddingBottom()
                        - mPaddingIconText;
                int r0 = l0 + v0.getMeasuredWidth() * 2 + mPaddingInBetween;
                int b0 = t0 + v0.getMeasuredHeight() * 2 + mPaddingInBetween;

                mIconRect.set(l0, t0, r0, b0);

                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
                l0 += v0.getMeasuredWidth() + mPaddingInBetween;

                v0 = mIcos.get(1); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());

                //reset overall position to second line
                l0 = getMeasuredWidth() / 2 - ((v0.getMeasuredWidth() * 2) + mPaddingInBetween) / 2;
                t0 += v0.getMeasuredHeight() + mPaddingInBetween;

                v0 = mIcos.get(2); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
                l0 += v0.getMeasuredWidth() + mPaddingInBetween;

                v0 = mIcos.get(3); //these icons are using a strict measure by its parent
                v0.layout(l0, t0, l0 + v0.getMeasuredWidth(), t0 + v0.getMeasuredHeight());
            }
            break;

            // Reached only with no icons, since getIco never lets more than four exist. Example:
            // height 300, text 40, no padding gives a square of side 260, centred at left
            // 150-130=20.
            default:
                // no icons: reserve a square icon area above the text
                int paddedHeight = getMeasuredHeight() - getTextViewHeight() - getPaddingTop() - getPaddingBottom();
                int lr = getMeasuredWidth() / 2 - paddedHeight / 2;
                int tb = getMeasuredHeight() - getTextViewHeight() - paddedHeight - getPaddingBottom() - mPaddingIconText;

                mIconRect.set(lr, tb, lr + paddedHeight, tb + paddedHeight);

                break;
        }

        //put the text always at the bottom
        l = getPaddingLeft();
        // The text sits at the left padding with its bottom on the bottom padding; hidden text
        // gets a zero-size frame.
        t = getMeasuredHeight() - getTextViewHeight() - getPaddingBottom();

        mViewText.layout(l, t, l + (mViewText.getVisibility() == VISIBLE ? getTextViewWidth() : 0), t + (mViewText.getVisibility() == VISIBLE ? getTextViewHeight() : 0));

        /* layout the info button if visible in the vertical center of the icons */
        t = getPaddingTop()
                + (getMeasuredHeight() - getTextViewHeight() - getPaddingTop() - getPaddingBottom()) / 2
                - mInfoBtn.getMeasuredHeight() / 2;
        // The info button is centred in the area above the text. It is only laid out while
        // visible, and setState controls that.
        l = getPaddingLeft()
                + getMeasuredWidth() / 2
                - mInfoBtn.getMeasuredWidth() / 2;
        if (mInfoBtn.getVisibility() == View.VISIBLE) {
            mInfoBtn.layout(l, t, l + mInfoBtn.getMeasuredWidth(), t + mInfoBtn.getMeasuredHeight());
        }
    }

    public void setTextPadding(int l, int t, int r, int b) {
        mViewText.setPadding(l, t, r, b);
    }

    /**
     * The same Rect instance is reused on every layout, so callers see later updates.
     */
    protected Rect getIconRect() {
        return mIconRect;
    }

    /**
     * Create a new view to represent an icon. The icons only exist as children of this view.
     */
    protected abstract Ico createIco(int icoIdx);

    /**
     * Indexes of 4 or more throw. Any missing icons up to index are created in order, each with
     * its own list index passed to createIco. For example, getIco(2) on an empty view creates
     * icons 0, 1 and 2.
     */
    public Ico getIco(int index) {
        if (index >= 4) {
            throw new IllegalStateException();
        }
        while (index >= mIcos.size()) {
            for (int i = mIcos.size(); i <= index; i++) {
                Ico ico = createIco(mIcos.size());
                mIcos.add(ico);
                addView(ico);
                mInfoBtn.bringToFront();
            }
        }
        return mIcos.get(index);

    }

    /**
     * Appends exactly one icon. Once four exist, getIco throws IllegalStateException.
     */
    public final Ico createNextIco() {
        return getIco(mIcos.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wWidth = MeasureSpec.getSize(widthMeasureSpec);
        int wHeight = MeasureSpec.getSize(heightMeasureSpec);

        //measure the text first, its height is needed to know the icon area
        if (mViewText.getVisibility() == VISIBLE) {
            // If the width is not EXACTLY, the text is given the height as its exact width. The
            // view then becomes as wide as it is tall.
            int wWidthSpec = wMode == MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(wWidth, wMode) : MeasureSpec.makeMeasureSpec(wHeight, MeasureSpec.EXACTLY);
            int wHeightSpec = MeasureSpec.makeMeasureSpec(wHeight, MeasureSpec.AT_MOST); //never enforce that whe have to layout the text
            mViewText.measure(wWidthSpec, wHeightSpec);
        }

        //first calculate the area where we have icons to layout
        int majorSpare = wHeight - getTextViewHeight() - getPaddingTop() - getPaddingBottom() - mPaddingIconText;

        switch (mIcos.size()) {
            case 1: {
                measure(0, majorSpare, majorSpare);
            }
            break;

            case 2: {
                // Continuing the example, each icon is 257/2-3=125 wide and 257 tall.
                int wIconWidth = majorSpare / 2 - mPaddingInBetween;
                int wIconHeight = majorSpare;
                measure(0, wIconWidth, wIconHeight);
                measure(1, wIconWidth, wIconHeight);

            }
            break;

            case 3: {
                // The left icon is 125x257. Each right-hand icon is 125 wide and 128-3=125 tall,
                // so the two stack within the column.
                int wIconWidth = majorSpare / 2 - mPaddingInBetween;
                int wIconHeight = majorSpare;
                measure(0, wIconWidth, wIconHeight);
                wIconHeight = majorSpare / 2 - mPaddingInBetween;
                measure(1, wIconWidth, wIconHeight);
                measure(2, wIconWidth, wIconHeight);
            }
            break;
            case 4: {
                // Each icon is a square of 125. Two rows plus a gap, 125+3+125=253, fit within the
                // 257 available.
                int wIconWidth = majorSpare / 2 - mPaddingInBetween;
                measure(0, wIconWidth, wIconWidth);
                measure(1, wIconWidth, wIconWidth);
                measure(2, wIconWidth, wIconWidth);
                measure(3, wIconWidth, wIconWidth);
                break;
            }

            default:
                // no icons to measure
        }

        // The selection square has a side of a fifth of the height and sits one sixth of that from
        // the top. Its left edge is measured against the height, not the width. Example: height
        // 300 gives d=60 and p=10, so the rect is (230,10,290,70).
        int d = wHeight / 5;
        int p = d / 6;
        mDstSelection.set(wHeight - d - p, p, wHeight - d - p + d, p + d);


        // The fitInside factor for the padded height-sized square is halved. It is then capped at
        // the factor that makes the bitmap 48dp tall.
        if (mBitmapLoading != null) {
            int wBitmapWidth = mBitmapLoading.getWidth();
            int wBitmapHeight = mBitmapLoading.getHeight();

            // let the spinner occupy half of the available area
            float scaleX = UtilMath.fitInside(
                    wBitmapWidth,
                    wBitmapHeight,
                    wHeight -
                            getPaddingLeft() -
                            getPaddingRight(),
                    wHeight -
                            getPaddingTop() -
                            getPaddingBottom()) * 0.5f;


            //but never taller than 48dp
            float scaleY = Math.min(scaleX, (float) UIProperties.dipToPix(48f) / wBitmapHeight);


            mSrcLoading.set(0, 0, wBitmapWidth, wBitmapHeight);

            // Scaled spinner width and height. The spinner is centred horizontally in the padded
            // square and vertically in the area above the text.
            int l = (int) (wBitmapWidth * scaleY);
            int t = (int) (wBitmapHeight * scaleY);
            int ox = getPaddingLeft() +
                    ((wHeight - getPaddingLeft() - getPaddingRight()) / 2) - l / 2;
            int oy = getPaddingTop() +
                    ((wHeight - getPaddingTop() - getPaddingBottom() - getTextViewHeight()) / 2) - t / 2;

            mDstLoading.set(ox, oy, ox + l, oy + t);
        }
        // the info button has a fixed size
        int wBtnWidthSpec = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);
        int wBtnHeightSpec = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);
        mInfoBtn.measure(wBtnWidthSpec, wBtnHeightSpec);

        // Width is the text's width when the text is visible; otherwise the exact width, or the
        // height for a square view. Height always comes from the height spec.
        setMeasuredDimension(mViewText.getVisibility() == VISIBLE ? mViewText.getMeasuredWidth() : (wMode == MeasureSpec.EXACTLY ? wWidth : wHeight), wHeight);

    }

    /**
     * Forces an icon to an exact size; the icons never pick their own size.
     */
    private void measure(int icoIdx, int wWidth, int wHeight) {
        int wWidthSpec = MeasureSpec.makeMeasureSpec(wWidth, MeasureSpec.EXACTLY);
        int wHeightSpec = MeasureSpec.makeMeasureSpec(wHeight, MeasureSpec.EXACTLY);
        View v = mIcos.get(icoIdx);
        v.measure(wWidthSpec, wHeightSpec);
    }

    public void setText(CharSequence text) {
        mViewText.setText(text);
    }

    /**
     * Drag and drop uses the measured size of the view.
     */
    @Override
    public int getDnDWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getDnDHeight() {
        return getMeasuredHeight();
    }

    @Override
    public boolean isDragable() {
        return false;
    }

    /**
     * Drawing before super puts the spinner and selection above all children, with the foreground
     * drawable drawn over them.
     */
    @Override
    @TargetApi(23)
    public void onDrawForeground(Canvas canvas) {
        drawLoadingAndSelection(canvas);
        super.onDrawForeground(canvas);
    }

    /**
     * The spinner appears only in State.LOADING. The selection appears only while selected and
     * with a bitmap set.
     */
    private void drawLoadingAndSelection(Canvas canvas) {
        if (mState == State.LOADING) {
            canvas.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, null);
        }

        if (mIsSelected && mBitmapSelection != null) {
            canvas.drawBitmap(mBitmapSelection, mSrcSelection, mDstSelection, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDrawForeground only exists from API 23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            drawLoadingAndSelection(canvas);
        }

    }

    /**
     * Removes the icons as children and empties the list, so the next getIco or createNextIco
     * starts again from index 0.
     */
    protected void clearrAllIcons() {
        for (Ico i : mIcos) {
            removeView(i);
        }
        mIcos.clear();
    }

    @Override
    public void drawDnD(Canvas canvas) {
    }

    /**
     * Showing or hiding the info button changes its visibility, and onLayout lays it out only
     * while it is VISIBLE.
     */
    private void setState(State state) {
        mState = state;
        mInfoBtn.setVisibility(mState == State.ERROR ? VISIBLE : GONE);
    }

    protected void setStateLoading() {
        setState(State.LOADING);
    }

    protected void setStateOk() {
        setState(State.OK);
    }

    protected State getState() {
        return mState;
    }


    /**
     * Replaces any stored errors with this single one and puts the broken-image icon on the info
     * button.
     */
    public <E extends Err> void setStateError(E error) {
        mError = new ArrayList<>();
        mError.add(error);
        setState(State.ERROR);
        mInfoBtn.setImageResource(R.drawable.ic_broken_image_white_36dp);
    }


    /**
     * Sets the bitmap drawn when selected; null restores the default selection bitmap.
     */
    public void setBitmapSelection(@Nullable Bitmap selection) {
        setBitmapSelection(selection, null);
    }

    /**
     * Sets the bitmap drawn when selected; null restores the default selection bitmap. If src is null the whole
     * bitmap is used.
     */
    public void setBitmapSelection(@Nullable Bitmap selection, @Nullable Rect src) {
        if (selection != null) {
            mBitmapSelection = selection;
        } else {
            mBitmapSelection = mDefaultBitmapSelection;
        }
        if (src == null) {
            // A null src means the whole chosen bitmap, so the rect is rebuilt from that bitmap's
            // size.
            mSrcSelection = new Rect(0, 0, mBitmapSelection.getWidth(), mBitmapSelection.getHeight());
        } else {
            // Copies the values of src, so later changes to the caller's Rect do not affect
            // drawing.
            mSrcSelection.set(src);
        }
    }


    @Override
    public void setDraggingVisible(boolean visible) {

    }
}
