/*
 * Extends the tab strip with four options: a gap that lifts the indicator above the underline,
 * extra bottom padding on every tab, gravity for the tab row, and a choice of animated or instant
 * page changes on tab clicks. The gap reaches onDraw through getIndicatorBottomOffset. The padding
 * is applied both to existing tabs and to tabs added later in addTab.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The tab strip of the start screen: the tabs can be centred, keep a margin to the underline, and
 * changing the page by a tab click can be animated or not.
 */
public class PagerSlidingTabStrip2 extends PagerSlidingTabStrip {
	private int mUnderlineDistance;
	private int mTabBottomMargin;
	private boolean mSmoothScroll = true;

	public PagerSlidingTabStrip2(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Space between the indicator and the underline.
	 */
	public void setUnderlineDistance(int px) {
		mUnderlineDistance = px;
		invalidate();
	}

	/**
	 * Space between the tab labels and the bottom line.
	 */
	public void setTabBottomMargin(int px) {
		mTabBottomMargin = px;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View tab = mTabsContainer.getChildAt(i);
			// Only the bottom padding changes; updateTabStyles resets left and right but keeps it.
			tab.setPadding(tab.getPaddingLeft(), tab.getPaddingTop(), tab.getPaddingRight(), px);
		}
	}

	public void setTabContainerGravity(int gravity) {
		mTabsContainer.setGravity(gravity);
		// The container was added with the scroll view's layout params, which are FrameLayout
		// params, so the cast holds.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTabsContainer.getLayoutParams();
		lp.gravity = gravity;
		mTabsContainer.setLayoutParams(lp);
	}

	public void setSmoothScroll(boolean smoothScroll) {
		mSmoothScroll = smoothScroll;
	}

	@Override
	protected void addTab(int position, String title) {
		super.addTab(position, title);
		// The tab just added is the container's last child.
		View tab = mTabsContainer.getChildAt(mTabsContainer.getChildCount() - 1);
		tab.setPadding(tab.getPaddingLeft(), tab.getPaddingTop(), tab.getPaddingRight(), mTabBottomMargin);
	}

	@Override
	protected void selectTab(int position) {
		if (mPager != null) {
			mPager.setCurrentItem(position, mSmoothScroll);
		}
	}

	@Override
	protected int getIndicatorBottomOffset() {
		return mUnderlineDistance;
	}
}
