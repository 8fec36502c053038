/*
 * Lays out a full-width text bar along the bottom edge and a floating action menu near the right
 * edge that overlaps the bar's top edge. The child views and line count come from the superclass,
 * which calls the two hooks here for measuring and layout.
 */
package de.brilaro.android.views;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;

public class ViewBottomActionBar extends AbsViewFabActionBar {

	public ViewBottomActionBar(UIController controller) {
		super(controller);
	}
	
	public ViewBottomActionBar(UIController controller, int nrOfTextLines) {
		super(controller, nrOfTextLines);
	}

	@Override
	protected void onFabActionBarLayout(boolean changed, int l, int t, int r,
			int b) {
		// Text View 
		int x = 0;
		// The bar is measured at exactly getBottomBarHeight, so this puts it flush with the bottom
		// edge.
		int y = getMeasuredHeight() - mViewBottomText.getMeasuredHeight() ;
		
		mViewBottomText.layout(x, y, x + mViewBottomText.getMeasuredWidth(),
				y + mViewBottomText.getMeasuredHeight());

		// Floating Action Button
		x =  r - mFloatingActionMenu.getMeasuredWidth() - (mViewBottomText.getMeasuredHeight() / 2);
		// The menu's bottom lands at the bar's top plus half the first menu child's height, so
		// that child straddles the bar edge; horizontally it sits half a bar height in from the
		// right.
		y = getMeasuredHeight() + (mFloatingActionMenu.getChildAt(0).getMeasuredHeight() / 2) - mViewBottomText.getMeasuredHeight() - mFloatingActionMenu.getMeasuredHeight();

				mFloatingActionMenu
				.layout(x,
						y,
						x + mFloatingActionMenu.getMeasuredWidth(),
						y
								+ mFloatingActionMenu.getMeasuredHeight());

		// Raised above the bar so the overlapping part of the menu stays on top.
		mFloatingActionMenu.bringToFront();
	}

	@Override
	protected void onFabActionBarMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int wSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
		int hSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
		
		//Measure Floating Action Button with full width
		mFloatingActionMenu.measure(wSpec, hSpec);
		
		wSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
		hSpec = MeasureSpec.makeMeasureSpec(getBottomBarHeight(), MeasureSpec.EXACTLY);
		//Measure this including the size of the Bottom Action Bar
		mViewBottomText.measure(wSpec, hSpec);
		
		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	public int getBottomBarHeight() {
		// Grows with the line count: one line passes 64 and 48, two lines pass 80 and 80.
		return UIProperties.dipToPix(Math.max(mNrOfTextLines * 40, 64), Math.max(mNrOfTextLines * 40, 48));
	}

}
