/*
 * Draws a FrameLayout's children clipped to an optional mask drawable, taken from the clipMask
 * attribute or set in code. The mask's bounds follow the view size after each layout, and its
 * state follows the view's drawable state before each draw of the children. The drawing itself is
 * delegated to UtilDrawable.drawClippedToMask.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public class ClipFrame extends FrameLayout {
    Drawable mClipMask;

    public ClipFrame(@NonNull Context context) {
        this(context, null);
    }

    public ClipFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipFrame(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClipFrame, defStyleAttr, 0);
        try {
            mClipMask = a.getDrawable(R.styleable.ClipFrame_clipMask);
        } finally {
            // The TypedArray is recycled in finally, so a failing getDrawable still returns it to
            // the pool.
            a.recycle();
        }
    }

    public Drawable getClipMask() {
        return mClipMask;
    }

    /**
     * Sizes the mask to the current view size. Before the first layout that size is 0x0, and
     * onLayout corrects the bounds later.
     */
    public void setClipMask(Drawable clipMask) {
        mClipMask = clipMask;
        if (mClipMask != null) {
            mClipMask.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mClipMask != null) {
            mClipMask.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mClipMask != null) {
            // Lets a state-list mask follow states such as pressed before it is used for clipping.
            mClipMask.setState(getDrawableState());
        }

        // super.dispatchDraw is passed as a callback, so the children are drawn inside the
        // helper's clipping.
        UtilDrawable.drawClippedToMask(getWidth(), getHeight(), mClipMask, canvas, () -> super.dispatchDraw(canvas));
    }
}
