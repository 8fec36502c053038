/*
 * Lays out children in a Flexbox row and gives each one a minimum width wide enough to show a set
 * number of characters, taken from layout_minVisibleLength. The width is measured by rendering
 * that many 'W' glyphs with the child's TextPaint. The paint comes from an accessor stored in a
 * view tag, or else from the ValueAccessors registry. Each child's result is cached in its
 * LayoutParams and reused on later measures until setMinVisibleLength clears it.
 */
package de.brilaro.forms.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;

import de.brilaro.forms.R;
import de.brilaro.forms.ValueAccessors;

import java.util.Arrays;

public class FormRow extends FlexboxLayout {
    public FormRow(Context context) {
        this(context, null);
    }

    public FormRow(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormRow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A resultingLength below 0 means not yet computed. A computed 0 is cached too, so
        // children without a character count are not measured again and keep their own min width.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.resultingLength < 0) {
                lp.resultingLength = calculateMinLength(child);
                if (lp.resultingLength > 0) {
                    lp.setMinWidth(lp.resultingLength);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public FlexboxLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected FlexboxLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected FlexboxLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params begin with minVisibleLength -1, so such a child gets no minimum width
        // until setMinVisibleLength is called.
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    protected int calculateMinLength(View child) {
        FormRow.LayoutParams lp = (FormRow.LayoutParams) child.getLayoutParams();

        // Covers both defaults: -1 from code-built params and 0 when the XML attribute is absent.
        if (lp.minVisibleLength <= 0)
            return 0;

        ValueAccessors.Accessor<TextPaint, View> ac = (ValueAccessors.Accessor<TextPaint, View>) child.getTag(R.id._fr_paint_accessor_tag);
        // A per-view accessor set by setPaintAccessor takes precedence over the class registry.
        // With neither present, measuring a child that asks for a minimum length fails with a
        // RuntimeException.
        if (ac == null) {
            // calculate using hardcoded mappings
            ac = (ValueAccessors.Accessor<TextPaint, View>) ValueAccessors.get(child.getClass(), TextPaint.class);
            if (ac == null) {
                throw new RuntimeException(String.format("No TextPaint-accessor registered for class '%s'. See '%s'.", child.getClass().getName(), ValueAccessors.class.getName()));
            }
        }

        TextPaint paint = ac.get(child);

        // calculate view.width needed to render lp.minVisibleLength characters
        char[] chars = new char[lp.minVisibleLength];
        // 'W' is a wide glyph; for minVisibleLength 5 the string is "WWWWW", and its bounds width
        // becomes the minimum width.
        Arrays.fill(chars, 'W');

        Rect bounds = new Rect();
        paint.getTextBounds(chars, 0, chars.length, bounds);

        return bounds.right - bounds.left;
    }

    public static <T extends View> void setPaintAccessor(T view, ValueAccessors.Accessor<TextPaint, T> ac) {
        view.setTag(R.id._fr_paint_accessor_tag, ac);
    }

    public static class LayoutParams extends FlexboxLayout.LayoutParams {
        /**
         * -1 or 0 means no character-based minimum.
         */
        private int minVisibleLength = -1;
        /**
         * Cached width from calculateMinLength; -1 means recompute on the next measure.
         */
        private int resultingLength = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            if (attrs != null) {
                TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FormRow_Layout, 0, 0);
                try {
                    minVisibleLength = a.getInt(R.styleable.FormRow_Layout_layout_minVisibleLength, 0);
                } finally {
                    a.recycle();
                }
            }
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams params) {
            super(params);
        }

        @TargetApi(19)
        public LayoutParams(LinearLayout.LayoutParams params) {
            super(params);
        }

        public int getMinVisibleLength() {
            return minVisibleLength;
        }

        public void setMinVisibleLength(int minVisibleLength) {
            // Clears only a min width this class applied (a positive result). Resetting
            // resultingLength makes the next onMeasure recompute the width for the new count.
            if (this.resultingLength > 0) {
                setMinWidth(0);
            }
            this.resultingLength = -1;
            this.minVisibleLength = minVisibleLength;
        }
    }
}
