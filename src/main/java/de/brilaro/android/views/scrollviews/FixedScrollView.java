/*
 * Vertical scroll view with the same listener list and dispatch as the horizontal variant, plus
 * its own child measuring. The framework calls measureChildWithMargins while measuring. Here that
 * method also sets this view's measured height to the parent spec size. It then hands the child an
 * unspecified height spec, sized to what remains after padding, margins and heightUsed.
 */
package de.brilaro.android.views.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class FixedScrollView extends ScrollView implements ScrollViewListenerItf {

    public FixedScrollView(Context context) {
        super(context);
    }

    public FixedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // keep instances of listeners
    protected List<ScrollChangedListener> mOnScrollChangedListeners = new ArrayList<>();

    @Override
    public void addOnScrollChangedListener(ScrollChangedListener listener) {
        // A listener added twice is kept twice and called twice per scroll change.
        mOnScrollChangedListeners.add(listener);
    }

    @Override
    public void removeScrollChangedListener(ScrollChangedListener listener) {
        mOnScrollChangedListeners.remove(listener);
    }

    @Override
    public void clearScrollChangedListeners() {
        mOnScrollChangedListeners.clear();
    }

    // invoke listener for event
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Listeners run after the superclass has handled the change, in insertion order; changing
        // the list inside a callback throws ConcurrentModificationException.
        for (ScrollChangedListener listener :  mOnScrollChangedListeners)
            listener.onScrollChanged(x, y, oldx, oldy);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }

    // child height is measured unspecified, limited only by the remaining parent height
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        // Overwrites this view's measured height with the size part of the parent height spec,
        // while keeping the width already measured.
        setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(parentHeightMeasureSpec));
        // Width follows the normal rules for lp.width, after subtracting horizontal padding,
        // margins and widthUsed.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int usedTotal = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin +
                heightUsed;
        // Example: a parent height of 800 with 10+10 padding, 5+5 margins and no heightUsed gives
        // usedTotal 30 and a spec size of 770. If usedTotal were above 800, the size would be
        // clamped to 0 instead of going negative.
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(
                parentHeightMeasureSpec) - usedTotal), MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);



    }
}
