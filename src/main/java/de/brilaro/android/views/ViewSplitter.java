package de.brilaro.android.views;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A thin line of one colour that separates the views of a list.
 */
public class ViewSplitter extends View {
    private final int mThickness;

    public ViewSplitter(Context context, int color) {
        super(context);
        setBackgroundColor(color);
        mThickness = Math.max(1, UIProperties.dipToPix(1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mThickness : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, mThickness);
    }
}
