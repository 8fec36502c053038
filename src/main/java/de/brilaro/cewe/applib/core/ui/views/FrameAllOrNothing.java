/*
 * Hides this frame when its content would not fit the space the parent offers on a flagged axis,
 * and shows it otherwise. On every measure, each axis whose flag is set is measured against a very
 * large AT_MOST limit so the children report their natural size, and the result is compared with
 * the size the parent offered. The outcome is applied as INVISIBLE or VISIBLE, so the view still
 * keeps its measured size in the layout. The flags come from the allOrNothing styled attribute or
 * from the setter.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * This view is basically a normal FrameLayout Subclass but can configured to be invisible if the given measurement
 * specs are too small.
 */
public class FrameAllOrNothing extends FrameLayout {
    /**
     * Bit flags that can be combined: 1 checks width, 2 checks height, and 3 checks both.
     */
    public static final int WIDTH_ALL_OR_NOTHING = 1;
    public static final int HEIGHT_ALL_OR_NOTHING = 1<<1;

    /**
     * With 0 no axis is checked, visible stays true, and any visibility other than VISIBLE set
     * from outside is switched back to VISIBLE when this view is measured.
     */
    private int mAllOrNothingFlags = 0;

    public FrameAllOrNothing(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FrameAllOrNothing, defStyleAttr, 0);
        try {
            // The attribute defaults to 0, so a frame without it behaves like a plain FrameLayout
            // apart from the visibility reset.
            setAllOrNothingFlags(a.getInteger(R.styleable.FrameAllOrNothing_allOrNothing, 0));
        } finally {
            a.recycle();
        }
    }

    public FrameAllOrNothing(@NonNull Context context) {
        this(context, null);
    }

    public FrameAllOrNothing(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int getAllOrNothingFlags() {
        return mAllOrNothingFlags;
    }

    /**
     * Does not request a layout, so new flags only take effect on the next measure pass.
     */
    public void setAllOrNothingFlags(int allOrNothingFlags) {
        mAllOrNothingFlags = allOrNothingFlags;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean allOrNothingWidth = (mAllOrNothingFlags & WIDTH_ALL_OR_NOTHING) != 0;
        boolean allOrNothingHeight = (mAllOrNothingFlags & HEIGHT_ALL_OR_NOTHING) != 0;

        // The offered size is read before the spec is replaced. For an UNSPECIFIED spec it is
        // usually 0, and the later check then skips this axis.
        int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (allOrNothingWidth) {
            // The large AT_MOST limit lets the children measure at their natural width instead of
            // being squeezed into the offered width.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(100_000, MeasureSpec.AT_MOST);
        }

        int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (allOrNothingHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(100_000, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        boolean visible = true;

        // Example: the parent offers 300 px and the content measures 420 px, so the frame is
        // hidden. At 280 px it stays visible.
        if (allOrNothingWidth && suggestedWidth > 0 && getMeasuredWidth() > suggestedWidth) {
            visible = false;
        }

        if (allOrNothingHeight && suggestedHeight > 0 && getMeasuredHeight() > suggestedHeight) {
            visible = false;
        }

        // Visibility is only changed when it differs from the target, which avoids redundant
        // setVisibility calls on every measure pass.
        int oldVisibility = getVisibility();
        if (visible) {
            if (oldVisibility != VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            if (oldVisibility != INVISIBLE) {
                setVisibility(INVISIBLE);
            }
        }
    }
}
