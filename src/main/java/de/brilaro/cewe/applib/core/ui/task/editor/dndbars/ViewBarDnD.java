/*
 * Provides a slidable bar for the editor. It holds an optional filter button on the left, a
 * horizontal scroll list filling the remaining width, and a progress bar centred over both.
 * Opening and closing are handed to an ASlide, and each onMeasure resets its slide distance to the
 * bar's height. Taps on list children are forwarded to the OnClickListener stored in each child's
 * tag. Initialization state lives in two flags: setToInitializing and setToInitialized change them
 * at once and post the matching progress-bar and filter-button updates to the UI thread, and
 * notifyOrientationChanged can reset both flags.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * Basic classes for the lower bars on the editors. They can be DnD slided to open and close.
 */
public class ViewBarDnD extends ViewGroup implements ASlidable, IBarDnD {
    /** The tag for onClickListener of scrollList's children. */
    public static int VIEW_ONCLICK_LISTENER_TAG = R.id.dndBarOnClickTag;

    /** The bar type. */
    private final Class<? extends ViewBarTools.ToolType> mBarType;

    /** The resId of the bars title. */
    private int mTitleResId;

    /** The SlideAnimation. */
    private ASlide mSlide;

    /** The inner scrollList of the View. */
    private MVW_ScrollListHorz mScrollList;

    /** The frame layout with the filter button. */
    private LayoutFrame mViewBtnFilter;

    /** The filterButton (only an imageView with set onClickListeners). */
    private ImageView mBtnFilter;

    /** The progress bar (used to show loading). */
    private ProgressBar mProgressBar;

    /** Flag indicating if this bar is already initialized. */
    private boolean mIsInitialized = false;

    /** Flag indicating if this bar is being initialized. */
    private boolean mIsInitializing = false;

    /** Flag indicating if this bar must be reinitialized after an orientation change. */
    private boolean mReinitAfterOrientationChangeEnabled = false;

    /**
     * Builds the children in drawing order: scroll list, filter frame, then progress bar on top;
     * the bar title and type are only stored for callers.
     */
    public ViewBarDnD(Context ctx, Class<? extends ViewBarTools.ToolType> barType, boolean showFilterButton, int titleResId) {
        super(ctx);

        mBarType = barType;
        mTitleResId = titleResId;

        setBackgroundColor(0xccc8c8c8);

        mScrollList = new MVW_ScrollListHorz<>(ctx);
        mScrollList.setChildrenPressable(true);
        mScrollList.setGravity(Gravity.CENTER);
        mScrollList.setPaddingBetweenChildreen(4);
        mScrollList.setPaddingLayout(4, 0, 4, 0);
        // A tap on a child runs the View.OnClickListener stored on that child under
        // VIEW_ONCLICK_LISTENER_TAG. Children without that tag are ignored, and a tag of another
        // type would throw ClassCastException in the cast.
        mScrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View v, int position) {
            Object clickListener = v.getTag(VIEW_ONCLICK_LISTENER_TAG);
            if (clickListener != null) {
                ((View.OnClickListener) clickListener).onClick(v);
            }
            }
        });
        addView(mScrollList);
        // The view has not been measured yet here, so getMeasuredHeight() returns 0; the real
        // slide distance is set by setTranslocation in onMeasure.
        mSlide = new ASlide(this, 0, getMeasuredHeight(), false);
        mSlide.setDuration(UIProperties.GetAnimationDuration());

        // Must run before the show/hide calls below, because both only act when mViewBtnFilter is
        // non-null.
        initButton();

        if (showFilterButton) {
            showFilterButtonIfPresent();
        } else {
            hideFilterButtonIfPresent();
        }

        // add progress bar
        mProgressBar = new ProgressBar(getContext());
        // A new ProgressBar starts VISIBLE, so the bar shows loading until setToInitialized or
        // setLoading(false) hides it.
        addView(mProgressBar);
    }

    public void showFilterButtonIfPresent() {
        if (mViewBtnFilter != null) {
            mViewBtnFilter.setVisibility(VISIBLE);
        }
    }

    public void hideFilterButtonIfPresent() {
        if (mViewBtnFilter != null) {
            mViewBtnFilter.setVisibility(GONE);
        }
    }

    /**
     * Returns the view to use for draging. Exactly the child list.
     */
    public View getDraggableView() {
        return mScrollList;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The touch listener goes to the scroll list rather than this group, so drag gestures come
        // from the same view that getDraggableView returns.
        mScrollList.setOnTouchListener(l);
    }

    /**
     * Returns the filter button.
     */
    public View getFilterButton() {
        return mBtnFilter;
    }

    private void initButton() {
        Context ctx = getContext();
        mViewBtnFilter = new LayoutFrame(ctx);
        mViewBtnFilter.setBackgroundColor(0xccffffff);
        mViewBtnFilter.setGravity(Gravity.CENTER);
        // With attachToRoot true the inflated layout becomes a child of the frame; the image
        // button found next starts disabled and is enabled only by setToInitialized or
        // setLoading(false).
        LayoutInflater.from(getContext()).inflate(R.layout.fp_bar_settings_button, mViewBtnFilter, true);

        mBtnFilter = (ImageView) mViewBtnFilter.findViewById(R.id.fp_bar_settings_button);
        mBtnFilter.setEnabled(false);
        addView(mViewBtnFilter);
    }

    /**
     * Set the filterButtonIcon.
     */
    public void setFilterButtonRes(Drawable enableIcon) {
        mBtnFilter.setImageDrawable(enableIcon);
    }

    /**
     * New OnClickListener for the filterButton.
     */
    public void setListenerBtnFilter(OnClickListener l) {
        mBtnFilter.setOnClickListener(l);
    }

    /**
     * Returns the inner ScrollList.
     */
    public MVW_ScrollListHorz getScrollList() {
        return mScrollList;
    }

    /*
     * aSlidable methods. Calls for the inner slide object.
     */
    @Override
    public boolean open() {
        return mSlide.open();
    }

    @Override
    public boolean close() {
        return mSlide.close();
    }

    @Override
    public void openClose() {
        // A bar that is opening or open gets closed, and one that is closing or closed gets
        // opened, so a tap during a closing animation reverses it.
        if(mSlide.isOpenOrOpening()){
        close();
        }else {
        open();
        }
    }

    @Override
    public boolean slidingHadEnded() {
        return mSlide.animHasEnded();
    }

    @Override
    public int getSlidePosition() {
        return mSlide.getPositionOffset();
    }

    @Override
    public boolean isOpenOrOpening() {
        return mSlide.isOpenOrOpening();
    }

    @Override
    public boolean isCloseOrClosing() {
        return mSlide.isCloseOrClosing();
    }

    @Override
    public void setSlideListener(ASlide.SlideListener slideListener) {
        mSlide.setSlideListener(slideListener);
    };

    /**
     * Children are placed left to right from x = 0, using the sizes from onMeasure. For example,
     * with a width of 1080 and a 120-wide filter frame, the frame spans 0..120 and the list spans
     * 120..1080.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // layout bounds for the filter button
        int start = 0;
        // The filter button is always created in the constructor, so this check guards against
        // it being absent or hidden; a GONE button takes no width here.
        if (mViewBtnFilter != null && mViewBtnFilter.getVisibility() == VISIBLE) {
            mViewBtnFilter.layout(start, 0, start + mViewBtnFilter.getMeasuredWidth(), 0 + mViewBtnFilter.getMeasuredHeight());
            start += mViewBtnFilter.getMeasuredWidth();
        }

        // layout bounds for the scroll list
        mScrollList.layout(start, 0, start + mScrollList.getMeasuredWidth(), 0 + mScrollList.getMeasuredHeight());

        // The progress bar is centred in the whole bar, not in the list. For example, a 1080x200
        // bar with a 150x150 spinner gives x = 465 and y = 25.
        if(mProgressBar.getVisibility() == VISIBLE) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            int x = (width/2) - (mProgressBar.getMeasuredWidth()/2);
            int y = (height/2) - (mProgressBar.getMeasuredHeight()/2);

            mProgressBar.layout(x, y, x + mProgressBar.getMeasuredWidth(), y + mProgressBar.getMeasuredHeight());

        }
    }

    /**
     * The sizes from the specs are used whatever their mode, so the parent must supply definite
     * dimensions.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int filterWidth = 0;
        if(mViewBtnFilter != null && mViewBtnFilter.getVisibility() == VISIBLE){
            // The filter frame may take up to the full width and reports its own width; the list
            // then gets exactly the rest, so the two fill the bar side by side.
            mViewBtnFilter.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),heightMeasureSpec);
            filterWidth = mViewBtnFilter.getMeasuredWidth();
        }
        int spec = MeasureSpec.makeMeasureSpec(width - filterWidth, MeasureSpec.EXACTLY);
        mScrollList.measure(spec, heightMeasureSpec);

        // notify slider to update slide translations
        mSlide.setTranslocation(-height, 0);

        // The spinner is limited to the bar height minus padding on both sides, in both
        // directions. For example, a height of 200 with padding 16 allows at most 168x168.
        if(mProgressBar.getVisibility() == VISIBLE){
            int w = MeasureSpec.makeMeasureSpec(height - 2*UIProperties.GetPadding(), MeasureSpec.AT_MOST);
            int h = MeasureSpec.makeMeasureSpec(height - 2*UIProperties.GetPadding(), MeasureSpec.AT_MOST);
            mProgressBar.measure(w,h);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void setIsChangeVisibility(boolean isChangeVisibility) {
        mSlide.setChangeVisibility(isChangeVisibility);
    }

    @Override
    public boolean isClosing() {
        return mSlide.isClosing();
    }

    @Override
    public boolean isOpening() {
        return mSlide.isOpening();
    }

    @Override
    public Adapter getAdapter() {
        return mScrollList.getAdapter();
    }

    /**
     * The adapter is set later on the UI thread, so getAdapter called right after this can still
     * return the previous adapter.
     */
    @Override
    public void setAdapter(final BaseAdapter adapter) {
        // the bar has to be on the ui-Thread
        post(new Runnable() {
            @Override
            public void run() {
                mScrollList.setAdapter(adapter);
            }
        });
    }

    @Override public MCSHPressed getPressedHandler() {
        return mScrollList.getPressedHandler();
    }

    @Override public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override public boolean isInitializing() {
        return mIsInitializing;
    }

    /**
     * The flags change at once on the calling thread, while the view changes are posted. The
     * visibility check skips the update when the spinner already shows.
     */
    @Override public void setToInitializing() {
        mIsInitializing = true;
        mIsInitialized = false;

        // the bar has to be on the ui-Thread
        post(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar.getVisibility() != VISIBLE) {

                    // show progress bar and disable the filter button
                    mProgressBar.setVisibility(VISIBLE);
                    if (mBtnFilter != null) {
                        mBtnFilter.setEnabled(false);
                        mViewBtnFilter.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * The early return makes repeated calls post nothing; after setToInitializing clears
     * mIsInitialized, this runs again.
     */
    @Override public void setToInitialized() {
        if(mIsInitialized){
            return;
        }

        mIsInitializing = false;
        mIsInitialized = true;

        // the bar has to be on the ui-Thread
        post(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar.getVisibility() != GONE) {

                    // hide progress bar and enable the filter button
                    mProgressBar.setVisibility(GONE);
                    if (mBtnFilter != null) {
                        mBtnFilter.setEnabled(true);
                        mViewBtnFilter.setEnabled(true);
                    }
                }
            }
        });
    }

    public void setReinitAfterOrientationChangedEdnabled(boolean reinitAfterOrientationChangedEnabled) {
        mReinitAfterOrientationChangeEnabled = reinitAfterOrientationChangedEnabled;
    }

    /**
     * When reinit is enabled, both flags are cleared, so isInitialized reports false and callers
     * can rebuild the content; the progress bar and buttons are left as they are.
     */
    @Override public void notifyOrientationChanged() {
        if(mReinitAfterOrientationChangeEnabled){
            mIsInitialized = false;
            mIsInitializing = false;
        }
    }

    @Override public Class<? extends ViewBarTools.ToolType> getBarType() {
        return mBarType;
    }

    @Override public int getTitleResId() {
        return mTitleResId;
    }

    public void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    /**
     * Unlike the initialization methods, this runs on the calling thread and leaves both flags
     * unchanged. INVISIBLE keeps the list's layout space while the spinner shows; only the image
     * button, not its frame, has its enabled state changed.
     */
    public void setLoading(boolean isLoading){
        if(isLoading) {
            mProgressBar.setVisibility(VISIBLE);
            mScrollList.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mScrollList.setVisibility(View.VISIBLE);
        }
        if(mBtnFilter != null) {
            mBtnFilter.setEnabled(!isLoading);
        }
    }

    @Override public View getView() {
        return this;
    }
}
