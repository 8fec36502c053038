package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.core.collections.Arrays;

/**
 * Superclass for all sheets.
 */
public class ViewBottomSheet extends FrameLayout {
    /**
     * This sheets state behavior
     */
    private BottomSheetBehavior mSheetBehavior;
    /**
     * Optional callback that gets triggered when sheet close
     */
    private OnCloseSheet mOnCloseSheet;
    /**
     * This uses to rearrange local maximum height
     */
    private int mMaximumHeight = 0;


    /**
     * Chained so all constructors end in the three-argument one.
     */
    public ViewBottomSheet(@NonNull Context context) {
        this(context, null);
    }

    public ViewBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the maximum maxHeight of this ViewBottomSheet
     * @param newHeight maximum height in pixels
     */
    public void setMaxHeight(int newHeight){
        // Layout is only redone when the value changes, avoiding a relayout loop if this is called
        // from measuring.
        boolean isDifferent = mMaximumHeight != newHeight;
        mMaximumHeight = newHeight;
        if (isDifferent) {
            forceLayout();
            requestLayout();
            invalidate();
        }
    }
    /**
     * Overriding the Measurement so that it is possible to change
     * the maximum height of the bottomSheet
     * @param widthMeasureSpec The width measurement requirement of your parent
     * @param heightMeasureSpec The height measurement requirement of your parent
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measurement = heightMeasureSpec;
        // Zero means no override and the parent's height spec is used; any other value forces
        // exactly that height, even past the parent.
        if(mMaximumHeight != 0) {
            measurement = MeasureSpec.makeMeasureSpec(mMaximumHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, measurement);
        // The behavior is looked up here because it exists only once the view sits in a
        // CoordinatorLayout with the sheet behavior; before the first measure the toggle and
        // collapse methods have no behavior to act on.
        if (mSheetBehavior == null){
            mSheetBehavior = BottomSheetBehavior.from(this);
            mSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Collapsing by drag also reports a close, not only collapseBottomSheet.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                        if (mOnCloseSheet != null) {
                            mOnCloseSheet.onCloseSheet(ViewBottomSheet.this);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
    }

    /** Open sheet if it is collapsed. Else it will be set to collapse state
     */
    public void toggleBottomSheet() {
        // Any state other than expanded, including dragging or settling, opens the sheet.
        if (mSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            collapseBottomSheet();
        }
    }

    /** Collapse sheet
     */
    public void collapseBottomSheet(){
        // The listener is also called here directly, before the state callback fires on reaching
        // collapsed.
        if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (mOnCloseSheet != null) {
                mOnCloseSheet.onCloseSheet(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //noop - just consuming the event here
        return true;
    }

    /**
     * Deselect all buttons in layout
     * @param layout to deselect views in
     * @param exceptViews to ignore
     */
    protected void deselectAllButtons(ViewGroup layout, View... exceptViews) {
        for (int i=0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // If the varargs array is null nothing gets deselected, not everything.
            if (exceptViews != null && !Arrays.contains(exceptViews, child)) {
                child.setSelected(false);
            }
        }
    }

    /**
     * Register an callback to be invoked when this view is closed.
     *
     * @param onCloseSheet The callback that will run
     */
    public void setOnCloseSheet(OnCloseSheet onCloseSheet){
        mOnCloseSheet = onCloseSheet;
    }

    /**
     * Interface definition for a callback to be invoked when this view is closed.
     */
    public interface OnCloseSheet {
        /**
         * Called when close this view.
         *
         * @param bottomSheet The view that was closed
         */
        void onCloseSheet(ViewBottomSheet bottomSheet);
    }

}
