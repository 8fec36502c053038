/*
 * Hosts one content view as a popup placed relative to a target view. The content is measured at
 * exactly 200 dip wide and at most the offered height. In onLayout it is put above the target's
 * top-left corner, shifted left if it would pass the right limit and moved to the top margin if it
 * does not fit above.
 */
package de.brilaro.cewe.applib_book.views.future;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;

public class OverflowButton extends ViewGroup {
	private View mTarget;
	private View mContentView;
	
	public OverflowButton(Context context, View view, View target) {
		super(context);
		mTarget = target;
		mContentView = view;
		addView(mContentView);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int eleW = UIProperties.dipToPix(200.0F);
		int eleH = h;
		int eleWSpec = View.MeasureSpec.makeMeasureSpec(eleW, View.MeasureSpec.EXACTLY);
		int eleHSpec = View.MeasureSpec.makeMeasureSpec(eleH, View.MeasureSpec.AT_MOST);
		mContentView.measure(eleWSpec, eleHSpec);
		
		setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), eleHSpec);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int margin = UIProperties.GetPadding();
		
		// Holds this view's measured width and serves as the limit for the popup's right edge.
		int losHeight = getMeasuredWidth();
		
		int spx = mTarget.getLeft();
		int spy = mTarget.getTop();
		
		int width  = mContentView.getMeasuredWidth();
		int height = mContentView.getMeasuredHeight();
		
		
		// target button nearby the right outer edge?
		if (spx + width + margin > losHeight) {
			spx = losHeight - width - margin;
		}
		
		// popup fits above the button?
		int yDiff = spy - height;
		// Example: target top 300, height 350, margin 20 gives -30, so the popup is pinned at y =
		// 20.
		if (yDiff+margin < 0) {
			// otherwise keep it at the top edge
			spy = margin;
		} else {
			spy = yDiff;
		}
		
		int ll = spx;
		int tt = spy;
		int rr = ll+width;
		int bb = tt+height;
		
		mContentView.layout(ll,tt,rr,bb);
	}
}
