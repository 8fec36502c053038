/*
 * FrameLayout that measures as usual, except that the parent's height spec and this view are first
 * passed to UtilsView.getHeightMeasureSpecAboveKeyboard; the width spec goes through unchanged.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UtilsView;

public class LayoutAboveKeyboard extends FrameLayout {

    public LayoutAboveKeyboard(Context context) {
        super(context);
    }

    public LayoutAboveKeyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutAboveKeyboard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec must be swapped before super.onMeasure, which sizes this layout and its
        // children from the spec it receives.
        int heightMeasureSpecNew = UtilsView.getHeightMeasureSpecAboveKeyboard(this, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpecNew);
    }

}
