/*
 * Mirrors a ViewPager as a horizontally scrolling row of TextView tabs built from the adapter's
 * page titles. setViewPager installs a page change listener that keeps mCurrentPosition and
 * mCurrentPositionOffset in step with the pager, scrolls the row and redraws, and then forwards
 * each event to the optional delegate listener. onDraw reads those two fields to slide the
 * indicator between neighbouring tabs, and draws the underline and dividers itself. The style
 * setters store a value and then either redraw or restyle every tab through updateTabStyles. Tabs
 * are rebuilt only by notifyDataSetChanged.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab titles of a {@link ViewPager} in a scrolling row: the selected tab is marked by an
 * indicator line and its text colour, an underline runs below all tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	/**
	 * Holds one child per page, in page order, so a child's index equals its page position;
	 * notifyDataSetChanged clears it and addTab appends to it.
	 */
	protected final LinearLayout mTabsContainer;
	protected ViewPager mPager;
	/**
	 * Receives every pager event after this strip has handled it; set by setOnPageChangeListener
	 * and may be null.
	 */
	private ViewPager.OnPageChangeListener mDelegateListener;

	/**
	 * Page at the left of the current scroll and the fraction (0 to 1) scrolled toward the next
	 * page; onDraw interpolates the indicator from both.
	 */
	protected int mCurrentPosition;
	protected float mCurrentPositionOffset;

	private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected int mIndicatorColor = 0xFF666666;
	protected int mUnderlineColor = 0x1A000000;
	protected int mDividerColor = 0x1A000000;
	/**
	 * Sizes in pixels, set from dp or sp in the constructor; colours above are ARGB ints.
	 */
	protected int mIndicatorHeight;
	protected int mUnderlineHeight;
	protected int mDividerPadding;
	protected int mTabPadding;
	protected boolean mDividerEnabled = true;
	protected boolean mAllCaps = true;
	protected int mTextSize;
	protected int mTextColor = 0xFF666666;
	protected int mSelectedTextColor = 0xFF666666;
	protected Typeface mTypeface;
	protected int mTypefaceStyle = Typeface.BOLD;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the tab row to at least the strip's width when the tabs are
		// narrower. setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw,
		// where the indicator is drawn.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Defaults in dp are multiplied by the density: at density 2 the indicator is 6 px, the
		// underline 4 px and the tab padding 48 px. The text size is 12 sp, so it also follows the
		// user's font scale.
		float d = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * d);
		mUnderlineHeight = (int) (2 * d);
		mDividerPadding = (int) (12 * d);
		mTabPadding = (int) (24 * d);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		mDividerPaint.setStrokeWidth(d);
	}

	/**
	 * Tabs are built at the end from the pager's current adapter; with no adapter yet, the row
	 * stays empty until notifyDataSetChanged runs again.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mCurrentPosition = position;
				mCurrentPositionOffset = positionOffset;
				// Scrolls by the same fraction of the current tab's width: offset 0.5 on a 200 px
				// tab moves the row 100 px past the point that centres that tab.
				scrollToChild(position, (int) (positionOffset * childWidth(position)));
				invalidate();
				if (mDelegateListener != null) {
					mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Only the text colours change here; the indicator follows onPageScrolled.
				updateTabStyles();
				if (mDelegateListener != null) {
					mDelegateListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When the swipe settles, the row re-centres on the final tab with no leftover
				// offset.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					scrollToChild(mPager.getCurrentItem(), 0);
				}
				if (mDelegateListener != null) {
					mDelegateListener.onPageScrollStateChanged(state);
				}
			}
		});
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegateListener = listener;
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
		// No pager or no adapter gives zero tabs; a null title becomes an empty tab so that
		// indices stay aligned with pages.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		mCurrentPosition = mPager == null ? 0 : mPager.getCurrentItem();
		updateTabStyles();
		// once the new tabs are laid out, the row scrolls to the pager's current tab
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so the scroll runs once per rebuild, after layout has
				// given the children their real positions and widths.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mCurrentPosition = mPager == null ? 0 : mPager.getCurrentItem();
				scrollToChild(mCurrentPosition, 0);
			}
		});
	}

	protected void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		// Each tab captures its own position, so a click selects that page.
		tab.setOnClickListener(v -> selectTab(position));
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		// Wrap-content width lets tabs differ in width; scrolling and the indicator use each
		// child's own bounds.
		mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	protected void selectTab(int position) {
		if (mPager != null) {
			mPager.setCurrentItem(position);
		}
	}

	protected void updateTabStyles() {
		// -1 matches no index, so without a pager every tab gets the normal colour.
		int selected = mPager == null ? -1 : mPager.getCurrentItem();
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View v = mTabsContainer.getChildAt(i);
			// Only the left and right padding is reset. Top and bottom are kept, so a bottom
			// padding set elsewhere survives a restyle.
			v.setPadding(mTabPadding, v.getPaddingTop(), mTabPadding, v.getPaddingBottom());
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				// mTextSize is already in pixels, hence COMPLEX_UNIT_PX.
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
				tab.setTypeface(mTypeface, mTypefaceStyle);
				tab.setTextColor(i == selected ? mSelectedTextColor : mTextColor);
				tab.setAllCaps(mAllCaps);
			}
		}
	}

	private int childWidth(int position) {
		View child = mTabsContainer.getChildAt(position);
		// Zero for an index with no tab, which makes the scroll offset zero.
		return child == null ? 0 : child.getWidth();
	}

	protected void scrollToChild(int position, int offset) {
		View child = mTabsContainer.getChildAt(position);
		if (child == null) {
			return;
		}
		// Centres the tab in the visible width, then adds the offset. With tab left 300, tab width
		// 100 and strip width 400: 300 + 0 - 150 = 150. Negative targets, for tabs near the start,
		// clamp to 0.
		int target = child.getLeft() + offset - (getWidth() - child.getWidth()) / 2;
		scrollTo(Math.max(0, target), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		// Edit mode is the layout preview; with no tabs there is nothing to draw.
		if (isInEditMode() || count == 0) {
			return;
		}
		int height = getHeight();
		// indicator below the current tab, sliding towards the next one
		View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, count - 1));
		// The index above is clamped to the last tab, so a position beyond the tab count still
		// draws under an existing tab.
		float left = current.getLeft();
		float right = current.getRight();
		// Blends the edges of the two tabs linearly. Offset 0.25, current tab 0..100 and next tab
		// 100..300 give left 25 and right 150.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < count - 1) {
			View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
			left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
			right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
		}
		mRectPaint.setColor(mIndicatorColor);
		// The indicator sits getIndicatorBottomOffset() above the bottom edge. That offset is 0
		// here, so the indicator overlaps the underline unless a subclass lifts it.
		canvas.drawRect(left, height - mIndicatorHeight - getIndicatorBottomOffset(), right, height - getIndicatorBottomOffset(), mRectPaint);
		// underline across all tabs
		mRectPaint.setColor(mUnderlineColor);
		// The underline spans the container's full width, which fill viewport keeps at least as
		// wide as the strip, and it scrolls with the tabs.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);
		if (mDividerEnabled) {
			mDividerPaint.setColor(mDividerColor);
			// Draws one divider at each tab's right edge except the last, inset by mDividerPadding
			// at top and bottom.
			for (int i = 0; i < count - 1; i++) {
				View tab = mTabsContainer.getChildAt(i);
				canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
			}
		}
	}

	/**
	 * @return distance of the indicator from the bottom edge
	 */
	protected int getIndicatorBottomOffset() {
		// Hook for subclasses; 0 puts the indicator on the bottom edge.
		return 0;
	}

	/**
	 * Values used only in onDraw just invalidate. Values that live on the tab views go through
	 * updateTabStyles in the setters further down.
	 */
	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		mIndicatorHeight = px;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		mUnderlineHeight = px;
		invalidate();
	}

	public void setDividerEnabled(boolean enabled) {
		mDividerEnabled = enabled;
		invalidate();
	}

	public void setDividerPadding(int px) {
		mDividerPadding = px;
		invalidate();
	}

	public void setAllCaps(boolean allCaps) {
		mAllCaps = allCaps;
		updateTabStyles();
	}

	public void setTabPaddingLeftRight(int px) {
		mTabPadding = px;
		updateTabStyles();
	}

	public void setTextSize(int px) {
		mTextSize = px;
		updateTabStyles();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		updateTabStyles();
	}

	public void setSelectedTextColor(int color) {
		mSelectedTextColor = color;
		updateTabStyles();
	}

	public void setTypeface(Typeface typeface, int style) {
		mTypeface = typeface;
		mTypefaceStyle = style;
		updateTabStyles();
	}

	public int getDefaultTextColor() {
		return Color.DKGRAY;
	}
}
