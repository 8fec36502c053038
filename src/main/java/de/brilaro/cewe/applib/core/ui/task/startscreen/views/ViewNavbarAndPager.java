/*
 * Stacks a tab strip above a pager in a custom ViewGroup, with the strip bound to the pager so its
 * tabs follow the pager's pages. Measuring gives the strip the full width and a fixed 44 dp
 * height, and gives the pager whatever height is left. Layout places them top to bottom in the
 * same order. Adapter changes go to the pager and are forwarded to the strip. After the view
 * leaves its window, a delayed task unbinds the strip and clears the pager's adapter; reattaching
 * before it runs cancels it.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip2;
import de.brilaro.cewe.applib.core.utils.Compat;

import java.lang.ref.WeakReference;

public class ViewNavbarAndPager extends ViewGroup {
    protected PagerSlidingTabStrip2 mNavbar;
    protected ViewPager2 mViewPager;
    /**
     * 44 dp converted to pixels once at construction and used as the exact height of the tab
     * strip.
     */
    private int SUBBAR_HEIGHT;
    /**
     * A main-thread handler shared by detach and attach so the pending cleanup can be cancelled.
     * mPendingNullifier holds the task posted last.
     */
    private final Handler mCleanupHandler = new Handler(Looper.getMainLooper());
    private Nullifier mPendingNullifier;

    public ViewNavbarAndPager(Context context) {
        super(context);

        Context localContext = getContext();

        setBackgroundColor(getContext().getResources().getColor(R.color.photodesk_side_bar_background));

        SUBBAR_HEIGHT = UIProperties.dipToPix(44f);

        mNavbar = new PagerSlidingTabStrip2(getContext());
        mNavbar.setId(Compat.generateViewId());
        mNavbar.setUnderlineHeight(UIProperties.dipToPix(1f));
        mNavbar.setUnderlineColor(0xFFCCCCCC);
        mNavbar.setUnderlineDistance(UIProperties.dipToPix(6f));
        mNavbar.setSelectedTextColor(localContext.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setIndicatorHeight(0);
        mNavbar.setDividerEnabled(false);
        mNavbar.setAllCaps(false);
        // space between tab label and underline.
        mNavbar.setTabBottomMargin(UIProperties.dipToPix(14f));
        // space between tab labels.
        mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12f));
        mNavbar.setDividerPadding(UIProperties.dipToPix(16f));
        mNavbar.setTypeface(null, Typeface.NORMAL);
        mNavbar.setTextColor(-12303292);
        mNavbar.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, localContext.getResources().getDisplayMetrics()));
        mNavbar.setIndicatorColor(localContext.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setBackgroundColor(-1);
        addView(mNavbar);

        mViewPager = new ViewPager2(getContext());
        mViewPager.setId(Compat.generateViewId());
        addView(mViewPager);

        // Binding happens after both children exist and before any adapter is set.
        mNavbar.setViewPager(mViewPager);
    }

    public void setDeselectedTextColor(int color) {
        mNavbar.setTextColor(color);
    }

    public void setTypeface(int style) {
        mNavbar.setTypeface(null, style);
    }

    public void setTabContainerGravity(int gravity) {
        mNavbar.setTabContainerGravity(gravity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this view's own measured size from the incoming specs; the children are measured
        // separately below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width =  MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMeasureSpecExactly = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        if (mNavbar != null && mNavbar.getVisibility() != GONE) {
            int heightMeasureSpecSub = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
            mNavbar.measure(widthMeasureSpecExactly, heightMeasureSpecSub);

            // Example: a 600 px height and an 88 px strip (44 dp at density 2) leave the pager an
            // exact 512 px. With the strip gone, the pager gets the original specs unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height - mNavbar.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        mViewPager.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        top = 0;

        if (mNavbar.getVisibility() != GONE) {
            // Children are placed in local coordinates, so top starts at zero rather than at
            // this view's offset in its parent.
            mNavbar.layout(0, top, width, top + mNavbar.getMeasuredHeight());
            top += mNavbar.getMeasuredHeight();
            height -= mNavbar.getMeasuredHeight();
        }
        mViewPager.layout(0, top, width, top + height);
    }

    public void setAdapter(final PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        // let the tab strip pick up the new pages after the current layout pass.
        if (adapter != null) {
            new Handler(Looper.getMainLooper()).post(() -> mNavbar.notifyDataSetChanged());
        }
    }

    public PagerAdapter getAdapter() {
        return mViewPager.getAdapter();
    }

    public ViewPager2 getPager() {
        return mViewPager;
    }

    public PagerSlidingTabStrip2 getNavbar() {
        return mNavbar;
    }

    /**
     * Notifies the pager's adapter when one is set, and refreshes the strip either way.
     */
    public void notifyDatasetChanged() {
        PagerAdapter a = mViewPager.getAdapter();
        if (a != null) {
            a.notifyDataSetChanged();
        }
        mNavbar.notifyDataSetChanged();
    }

    /**
     * Holds this view only weakly, so the queued delay does not keep a detached view in memory. If
     * the view has been collected, run does nothing.
     */
    static class Nullifier implements Runnable {
        WeakReference<ViewNavbarAndPager> pagerWeakReference;

        public Nullifier(ViewNavbarAndPager p) {
            pagerWeakReference = new WeakReference<>(p);
        }

        @Override
        public void run() {
            ViewNavbarAndPager pager = pagerWeakReference.get();
            if (pager == null) {
                return;
            }

            // Each step has its own try, so a failure while unbinding the strip still lets the
            // adapter be cleared; errors are dropped.
            try {
                if (pager.mNavbar != null) {
                    pager.mNavbar.setViewPager(null);
                }
            } catch (Throwable t) {
                // ignore
            }

            try {
                if (pager.mViewPager != null) {
                    pager.mViewPager.setAdapter(null);
                }
            } catch (Throwable t) {
                //ignore
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mPendingNullifier != null) {
            // Reattaching within the delay cancels the cleanup, so the pager keeps its adapter and
            // the strip stays bound.
            mCleanupHandler.removeCallbacks(mPendingNullifier);
            mPendingNullifier = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the pager and adapter references 1 to 2 seconds after detaching
        mPendingNullifier = new Nullifier(this);
        // Math.random() is in [0, 1), so the delay runs from 1000 to 1999 ms; for example, 0.25
        // gives 1250 ms.
        mCleanupHandler.postDelayed(mPendingNullifier, (int) (1000 * Math.random()) + 1000);
    }
}
