package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer layout hosting the user interface states and the side menu. Unlike the plain DrawerLayout
 * (which keeps 64 dp free) the drawer may cover the screen up to a settable margin.
 */
public class FullDrawerLayout extends DrawerLayout {
    private int mMinDrawerMargin;

    public FullDrawerLayout(Context context) {
        super(context);
    }

    /**
     * @param margin the space in pixels the open drawer leaves free at the screen edge
     */
    public void setMinDrawerMargin(int margin) {
        mMinDrawerMargin = Math.max(0, margin);
        requestLayout();
    }

    public int getMinDrawerMargin() {
        return mMinDrawerMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.gravity == Gravity.NO_GRAVITY) {
                continue;
            }
            int max = width - mMinDrawerMargin - lp.leftMargin - lp.rightMargin;
            int w = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? max
                    : Math.min(lp.width > 0 ? lp.width : child.getMeasuredWidth(), max);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY));
        }
    }
}
