package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The linear layout of the framework (its {@code LayoutParams} are those of {@link LinearLayout}).
 */
public class LayoutLinear extends LinearLayout {
    public LayoutLinear(Context context) {
        super(context);
    }

    public LayoutLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutLinear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
